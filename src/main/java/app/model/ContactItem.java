/*
 * Holds one contact or chat group row for a list. The constructor parses the creation time, counts
 * members from the comma-separated default name and builds a bracketed count label. The getters
 * pick the shown name, a status icon and the avatar. The shown name falls back from displayName to
 * alias to defaultName, and the count label depends on which one wins. Group types get a fixed
 * avatar resource; other contacts get the bitmap UserImageCache returns, drawn as a circle.
 */
package app.model;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.syriza.cmp.freecall.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ContactItem {

    public String groupId;
    public String displayName;
    public String defaultName;
    public Date createdDate;
    public boolean isOfficial;
    public boolean isFavorite;
    public String subtitle;
    public boolean blocked = false;
    public boolean notificationsOn = true;
    public String avatarUrl;
    public String type;
    public String alias;
    public int memberCount;
    public String countLabel;

    public boolean selected = false;
    public int sortKey = -1;
    public int sortOrder = -1;

    /**
     * whichPage is accepted but not stored.
     */
    public ContactItem(
            String groupId, String displayName, String defaultName, String createdDate
            , boolean isOfficial, boolean isFavorite, String subtitle, String imageUrl
            , String whichPage, String type, String alias
    ) {
        this.groupId = groupId;
        this.displayName = displayName;
        this.defaultName = defaultName;

        this.isOfficial = isOfficial;
        this.isFavorite = isFavorite;
        this.subtitle = subtitle;
        this.avatarUrl = imageUrl;
        this.type = type;
        this.alias = alias;
        
        // A createdDate in any other layout throws ParseException, which is swallowed, so
        // createdDate stays null.
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            this.createdDate = formatter.parse(createdDate);
        } catch (ParseException e) {
        }

        String valueCountGroup = "";
        // Counts the names in defaultName plus one, e.g. "Ann,Bob" gives 3; a null or empty
        // defaultName gives 0.
        int memCounts = defaultName != null && defaultName.length() > 0 ? defaultName.split(",").length + 1 : 0;
        this.memberCount = memCounts;
        String finalDisplayName = this.getDisplayName();

        // When getDisplayName fell back to the defaultName object itself or gave null, the count
        // shows only for more than two members, e.g. 3 gives "(3)". When a display name or alias
        // is shown, the count is always added, even "(0)".
        if (finalDisplayName == defaultName || finalDisplayName == null) {
            if (memCounts > 2) valueCountGroup = "(" + memCounts + ")";
        } else {
            valueCountGroup = "(" + memCounts + ")";
        }
        this.countLabel = valueCountGroup;
    }

    /* PUBLIC METHODS */

    public int getIconResId(boolean largSize) {
        if (isHidden())
            return largSize ? R.drawable.img_block : R.drawable.img_headerblock;
        if (!notificationsOn)
            return largSize ? R.drawable.img_noti_off : R.drawable.img_status_noti_off;
        return -1;
    }

    public String getDisplayName() {
        if (displayName != null && displayName.length() > 0) {
            return displayName;
        } else if (alias != null && alias.length() > 0) {
            return alias;
        }
        return defaultName;
    }

    /**
     * Blocking hides only small contacts; a group type, or more than two members, stays visible
     * even when blocked.
     */
    public boolean isHidden() {
        return blocked && !isLarge();
    }

    /**
     * Types "D" and "P" count as groups.
     */
    public boolean isGroup() {
        return "D".equals(type) || "P".equals(type);
    }

    public boolean isLarge() {
        return memberCount > 2 || isGroup();
    }



    /**
     * Group types D and P, and contacts with no avatar URL, get the group image. Otherwise
     * avatarUrl is the key passed to UserImageCache.getBitmap, which may start a download and
     * return null; the default user image then shows until a later call finds the file.
     */
    public void loadAvatar(Context context, ImageView imageView)
    {


        if ("D".equals(type))
            imageView.setImageResource(R.drawable.img_group_new);
        else if ("P".equals(type))
            imageView.setImageResource(R.drawable.img_group_new);
        else {
            if (avatarUrl != null && avatarUrl.length() > 0) {
                Bitmap bmp = UserImageCache.getBitmap(this.avatarUrl);
                if (bmp == null)
                    imageView.setImageResource(R.drawable.img_userdefaultimage_list);
                else {
                    RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(context.getResources(), bmp);
                    rounded.setCircular(true);
                    imageView.setImageDrawable(rounded);
                }
            } else
                imageView.setImageResource(R.drawable.img_group_new);
        }
    }
}
