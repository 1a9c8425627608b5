package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stickers (/sticker/): the shop's packs ("sticker_categories": CategoryId, Name, DesignerId,
 * FolderName, Description, IsNew, Price, Stickers [file names]), each user's packs
 * ("sticker_mappings": UserId, CategoryId, Status "Y" in use or "D" deleted) and what users bought
 * ("sticker_purchases": UserId, CategoryId). A pack that costs is bought only through
 * {@link #markBought}, which no request reaches; until then it answers isBuy "N" and its mapping is
 * refused. Pictures are small single-colour PNGs made here, served one by one under files/ and as a
 * pack's zip under zip/.
 */
public class StickerEndpoints {
    static final String ST = "/sticker/";
    static final String BASE = "http://127.0.0.1:" + StandInServer.PORT + ST;

    public static void register(StandInServer s) {
        s.routes.put(ST + "Sticker/GetStickerCategoryMobile", r -> {
            JSONArray packs = s.table("sticker_categories");
            JSONArray out = new JSONArray();
            for (int i = 0; i < packs.length(); i++) {
                out.put(pack(s, packs.getJSONObject(i), null, false));
            }
            return StandInServer.ok(out);
        });
        s.routes.put(ST + "Sticker/GetStickerCategoryMobileDetail", r -> {
            JSONObject row = s.find("sticker_categories", "FolderName", r.query.get("folderName"));
            return row == null ? StandInServer.result("1", "no such pack", null)
                    : StandInServer.ok(pack(s, row, r.query.get("userId"), true));
        });
        s.routes.put(ST + "Sticker/GetUserStickerCategoryMobileDetail", r -> {
            JSONObject row = s.find("sticker_categories", "CategoryId", r.query.get("categoryId"));
            return row == null ? StandInServer.result("1", "no such pack", null)
                    : StandInServer.ok(pack(s, row, r.query.get("userId"), true));
        });
        // The user's packs, in use and deleted, in the order they were taken.
        s.routes.put(ST + "Sticker/GetUserBuyStickerCategoryMobile", r -> StandInServer.ok(userPacks(s, r.query.get("userId"), false)));
        // The packs the chat's sticker panel shows as tabs: those in use.
        s.routes.put(ST + "Sticker/GetUserTabStickerCategoryMobile", r -> StandInServer.ok(userPacks(s, r.query.get("userId"), true)));

        s.routes.put(ST + "Sticker/SetCategoryMappingMobile", r -> {
            JSONObject q = r.json();
            String userId = q.optString("UserId");
            JSONObject row = s.find("sticker_categories", "CategoryId", q.optString("CategoryId"));
            if (row == null || userId.isEmpty()) {
                return StandInServer.result("1", "no such pack", null);
            }
            if (!bought(s, userId, row)) {
                return StandInServer.result("2", "not bought", null);
            }
            JSONObject mapping = mapping(s, userId, row.getString("CategoryId"));
            if (mapping == null) {
                mapping = new JSONObject().put("UserId", userId).put("CategoryId", row.getString("CategoryId"));
                s.table("sticker_mappings").put(mapping);
            }
            mapping.put("Status", "Y");
            return StandInServer.ok(null);
        });
        s.routes.put(ST + "Sticker/DeleteCategoryMappingMobile", r -> {
            JSONObject q = r.json();
            JSONObject mapping = mapping(s, q.optString("UserId"), q.optString("CategoryId"));
            if (mapping == null) {
                return StandInServer.result("1", "no such pack", null);
            }
            mapping.put("Status", "D");
            return StandInServer.ok(null);
        });

        // files/<folder>/<name>: one picture of a pack.
        s.routes.put(ST + "files/", r -> {
            String[] parts = r.path.substring((ST + "files/").length()).split("/");
            JSONObject row = parts.length == 2 ? s.find("sticker_categories", "FolderName", parts[0]) : null;
            if (row == null || !fileNames(row).contains(parts[1])) {
                return new StandInServer.Response(404, "");
            }
            StandInServer.Response answer = new StandInServer.Response(200, "");
            answer.bytes = png(parts[0] + "/" + parts[1]);
            return answer;
        });
        // zip/<folder>.zip: a pack's stickers with its icons.
        s.routes.put(ST + "zip/", r -> {
            String name = r.path.substring((ST + "zip/").length());
            JSONObject row = name.endsWith(".zip") ? s.find("sticker_categories", "FolderName", name.substring(0, name.length() - 4)) : null;
            if (row == null) {
                return new StandInServer.Response(404, "");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (String file : fileNames(row)) {
                    zip.putNextEntry(new ZipEntry(file));
                    zip.write(png(row.getString("FolderName") + "/" + file));
                    zip.closeEntry();
                }
            }
            StandInServer.Response answer = new StandInServer.Response(200, "");
            answer.bytes = bytes.toByteArray();
            return answer;
        });
    }

    /** Marks a pack as bought by the user: for tests only, no request reaches it. */
    public static void markBought(StandInServer s, String userId, String categoryId) throws Exception {
        synchronized (s) {
            s.table("sticker_purchases").put(new JSONObject().put("UserId", userId).put("CategoryId", categoryId));
        }
    }

    /** A free pack counts as bought; one that costs only once the user bought it. */
    static boolean bought(StandInServer s, String userId, JSONObject row) throws Exception {
        if (row.optInt("Price", 0) <= 0) {
            return true;
        }
        JSONArray purchases = s.table("sticker_purchases");
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject p = purchases.getJSONObject(i);
            if (p.optString("UserId").equals(userId) && p.optString("CategoryId").equalsIgnoreCase(row.getString("CategoryId"))) {
                return true;
            }
        }
        return false;
    }

    static JSONObject mapping(StandInServer s, String userId, String categoryId) throws Exception {
        JSONArray rows = s.table("sticker_mappings");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject m = rows.getJSONObject(i);
            if (m.optString("UserId").equals(userId) && m.optString("CategoryId").equalsIgnoreCase(categoryId)) {
                return m;
            }
        }
        return null;
    }

    static JSONArray userPacks(StandInServer s, String userId, boolean inUseOnly) throws Exception {
        JSONArray rows = s.table("sticker_mappings");
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject m = rows.getJSONObject(i);
            JSONObject row = s.find("sticker_categories", "CategoryId", m.optString("CategoryId"));
            if (row != null && m.optString("UserId").equals(userId) && (!inUseOnly || "Y".equals(m.optString("Status")))) {
                out.put(pack(s, row, userId, false));
            }
        }
        return out;
    }

    /**
     * A pack as the app reads it. isDownload is the user's mapping status ("Y", "D", or "N" when the
     * user has none) and isBuy whether it is bought; without a user both are "N".
     */
    static JSONObject pack(StandInServer s, JSONObject row, String userId, boolean withStickers) throws Exception {
        String folder = row.getString("FolderName");
        JSONObject mapping = userId == null ? null : mapping(s, userId, row.getString("CategoryId"));
        JSONObject p = new JSONObject()
                .put("categoryId", row.getString("CategoryId"))
                .put("name", row.getString("Name"))
                .put("designerId", row.optString("DesignerId"))
                .put("bigIconFileName", "shop_" + folder + ".png")
                .put("smallIconFileName", "tab_" + folder + ".png")
                .put("unactiveIconFileName", "tab_" + folder + "_unactive.png")
                .put("folderName", folder)
                .put("url", BASE + "files")
                .put("urlMobile", BASE + "zip/" + folder + ".zip")
                .put("description", row.optString("Description"))
                .put("isDownload", mapping == null ? "N" : mapping.optString("Status"))
                .put("isBuy", userId != null && bought(s, userId, row) ? "Y" : "N")
                .put("isNew", row.optString("IsNew", "N"));
        if (withStickers) {
            JSONArray items = new JSONArray();
            JSONArray files = row.getJSONArray("Stickers");
            for (int i = 0; i < files.length(); i++) {
                items.put(new JSONObject().put("categoryId", row.getString("CategoryId")).put("fileName", files.getString(i))
                        .put("folderName", folder).put("url", BASE + "files"));
            }
            p.put("stickerData", items);
        }
        return p;
    }

    /** Every picture of a pack: its stickers and its shop, tab and inactive tab icons. */
    static List<String> fileNames(JSONObject row) throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray files = row.getJSONArray("Stickers");
        for (int i = 0; i < files.length(); i++) {
            names.add(files.getString(i));
        }
        String folder = row.getString("FolderName");
        names.add("shop_" + folder + ".png");
        names.add("tab_" + folder + ".png");
        names.add("tab_" + folder + "_unactive.png");
        return names;
    }

    /** A 16x16 PNG of one colour, taken from the name. */
    static byte[] png(String name) throws IOException {
        int rgb = name.hashCode() & 0xFFFFFF;
        int size = 16;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16);
                raw.write((rgb >> 8) & 0xFF);
                raw.write(rgb & 0xFF);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw.toByteArray());
        }
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
