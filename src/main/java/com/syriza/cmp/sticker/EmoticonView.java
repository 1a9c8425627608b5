/*
 * Shows a picker panel of emoticons, recent history or one sticker pack, and turns taps into
 * input. Each view is built with one type, and setupContent picks its content: a sticker pack with
 * no folder on disk gets a download prompt, and otherwise showPanel builds a grid. For stickers,
 * showPanel first loads the pack's files through StickerLoadTask, which passes its lists back to
 * showEmoticonGrid. Each grid cell pairs a code with an icon, and Integer.MAX_VALUE marks a PNG
 * path to load as a bitmap. Tapping a non-PNG code inserts it into inputField as an image span and
 * reports action 1; tapping a PNG opens a preview popup whose own tap reports action 2.
 */
package com.syriza.cmp.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syriza.cmp.freecall.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;

import app.push2.PushPreferences;
import app.sticker.StickerPack;

public class EmoticonView extends RelativeLayout implements AdapterView.OnItemClickListener
{
    /**
     * History reads saved codes from preferences, Emoji shows the fixed table, and Sticker shows
     * one pack's files.
     */
    public enum EmoticonViewType { History, Emoji, Sticker; }

    /**
     * Preview popup for PNG items. It is built on the first PNG tap and reused after that, and
     * onDetachedFromWindow dismisses it.
     */
    public PopupWindow popup;
    /**
     * Pack behind the download prompt, set by showDownloadPrompt and read when its button is
     * tapped.
     */
    public StickerPack.PackInfo sticker;
    /**
     * Width and height in pixels of the preview popup, recomputed by each showEmoticonGrid call.
     */
    public int popupSize;
    public EmoticonViewType type;
    /**
     * Set only when the constructor gets a pack, so it stays null for views built without one.
     */
    public String stickerCategoryId;
    public EmoticonGridAdapter adapter;

    /**
     * Field that non-PNG taps insert into; when it is null, the tap is only reported to the
     * listener.
     */
    public EditText inputField;
    public OnEmoticonViewItemClickListener emoticonListener;
    public OnStickerDownloadRequestListener stickerListener;

    public interface OnEmoticonViewItemClickListener
    {
        // action is 1 for an emoticon picked from the grid, 2 for a sticker confirmed in the popup
        void onEmoticonViewItemClick(int action, String code, int iconId);
    }

    public interface OnStickerDownloadRequestListener
    {
        void onDownloadRequest(EmoticonView view, StickerPack.PackInfo sticker);
    }

    /**
     * Parallel to EMOTICON_ICONS: index i of one pairs with index i of the other, so both must
     * keep the same order and length (19). Each code ends in a space, and getEmoticonIcon compares
     * whole strings, so ":)" without the space gives 0.
     */
    public final static String EMOTICON_CODES[] = new String[] {
         ":) ",  "B| ",   ":D ",   ":( ",   ":P ",  ">:( ",   ":$ ",  ":-( ",
         "(K) ", ";) ",  ":-O ",  "*-) ", "8-) ",  ">:| ",  ">:) ", "-_- ",
         "|3| ",  "3/ ",   "(y) "
    };

    public final static Integer EMOTICON_ICONS[] = new Integer[] {
        R.drawable.emo_smile_pic,        R.drawable.emo_sunglass_pic, R.drawable.emo_laugh_pic,
        R.drawable.emo_sad_pic,          R.drawable.emo_tongue_pic,   R.drawable.emo_angry_pic,
        R.drawable.emo_shy_pic,          R.drawable.emo_cry_pic,      R.drawable.emo_kiss_pic,
        R.drawable.emo_eyeblink_pic,     R.drawable.emo_stunning_pic, R.drawable.emo_think_pic,
        R.drawable.emo_eyerolling_pic,   R.drawable.emo_hurt_pic,     R.drawable.emo_gaze_pic,
        R.drawable.emo_sleep_pic,        R.drawable.emo_sleepy_pic,   R.drawable.emo_drunk_pic,
        R.drawable.emo_thumbup_pic
    };

    /**
     * Maps a literal pattern for each code to its icon. It is declared before the static block, so
     * it already exists when the block fills it.
     */
    public final static Map<Pattern, Integer> EMOTICON_PATTERNS = new HashMap<>();

    static
    {
        putPattern(EMOTICON_PATTERNS, EMOTICON_CODES[0],  EMOTICON_ICONS[0]);
        putPattern(EMOTICON_PATTERNS, EMOTICON_CODES[1],  EMOTICON_ICONS[1]);
        putPattern(EMOTICON_PATTERNS, EMOTICON_CODES[2],  EMOTICON_ICONS[2]);
        putPattern(EMOTICON_PATTERNS, EMOTICON_CODES[3],  EMOTICON_ICONS[3]);
        putPattern(EMOTICON_PATTERNS, EMOTICON_CODES[4],  EMOTICON_ICONS[4]);
        putPattern(EMOTICON_PATTERNS, EMOTICON_CODES[5],  EMOTICON_ICONS[5]);
        putPattern(EMOTICON_PATTERNS, EMOTICON_CODES[6],  EMOTICON_ICONS[6]);
        putPattern(EMOTICON_PATTERNS, EMOTICON_CODES[7],  EMOTICON_ICONS[7]);
        putPattern(EMOTICON_PATTERNS, EMOTICON_CODES[8],  EMOTICON_ICONS[8]);
        putPattern(EMOTICON_PATTERNS, EMOTICON_CODES[9],  EMOTICON_ICONS[9]);
        putPattern(EMOTICON_PATTERNS, EMOTICON_CODES[10], EMOTICON_ICONS[10]);
        putPattern(EMOTICON_PATTERNS, EMOTICON_CODES[11], EMOTICON_ICONS[11]);
        putPattern(EMOTICON_PATTERNS, EMOTICON_CODES[12], EMOTICON_ICONS[12]);
        putPattern(EMOTICON_PATTERNS, EMOTICON_CODES[13], EMOTICON_ICONS[13]);
        putPattern(EMOTICON_PATTERNS, EMOTICON_CODES[14], EMOTICON_ICONS[14]);
        putPattern(EMOTICON_PATTERNS, EMOTICON_CODES[15], EMOTICON_ICONS[15]);
        putPattern(EMOTICON_PATTERNS, EMOTICON_CODES[16], EMOTICON_ICONS[16]);
        putPattern(EMOTICON_PATTERNS, EMOTICON_CODES[17], EMOTICON_ICONS[17]);
        putPattern(EMOTICON_PATTERNS, EMOTICON_CODES[18], EMOTICON_ICONS[18]);
    }

    /**
     * Quoting makes characters such as ')', '|' and '*' match literally, so "(y) " matches only
     * itself and is not read as a regex group.
     */
    public static void putPattern(Map<Pattern, Integer> codeMap, String code, int icon)
    {
        codeMap.put(Pattern.compile(Pattern.quote(code)), icon);
    }

    /**
     * Returns Integer.MAX_VALUE for a name ending in .png, the EMOTICON_ICONS entry for an exact
     * code match, and 0 for null, empty or unknown input. Callers treat 0 as not an emoticon and
     * MAX_VALUE as a bitmap to load from the path.
     */
    public static int getEmoticonIcon(String code)
    {
        if (null != code && code.length() > 0)
        {
            if (isPngFile(code))
            {
                return Integer.MAX_VALUE;
            }
            else
            {
                for (int i = 0; i < EMOTICON_CODES.length; ++i)
                {
                    if (EMOTICON_CODES[i].equals(code))
                    {
                        return EMOTICON_ICONS[i];
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Only the suffix is checked, and case counts: "a.PNG" gives false.
     */
    public static boolean isPngFile(String fileName)
    {
        return (null != fileName &&  fileName.endsWith(".png"));
    }

    public EmoticonView(Context context, EmoticonViewType type, StickerPack.PackInfo sticker)
    {
        super(context);

        this.type = type;
        if (null != sticker) stickerCategoryId = sticker.categoryId;

        setupContent(context, type, sticker);
    }

    /**
     * A Sticker type with a null pack leaves the view empty. With a pack, the pack's folder under
     * the sticker directory decides: if present the grid is shown, and if absent the download
     * prompt is shown.
     */
    public final void setupContent(Context context, EmoticonViewType type, StickerPack.PackInfo sticker)
    {
        if (EmoticonViewType.Sticker == type)
        {
            if (null != sticker)
            {
                File dir = StickerPack.getStickerDir(context);
                if (new File(dir, sticker.folderName).exists())
                {
                    showPanel(context, type, sticker);
                }
                else
                {
                    showDownloadPrompt(context, sticker);
                }
            }
        }
        else
        {
            showPanel(context, type, sticker);
        }
    }

    public EmoticonViewType getEmoticonViewType()
    {
        return type;
    }

    public String getStickerCategoryId()
    {
        return stickerCategoryId;
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Dismisses a showing preview so it does not stay on screen after its grid leaves the
        // window; any exception from the dismiss is ignored.
        if (null != popup && popup.isShowing())
        {
            try
            {
                popup.dismiss();
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * Replaces the content with a centered 36dp download button and a description above it that
     * names the pack. Example at density 2: the button is 72 px high with 40 px side padding.
     */
    public final void showDownloadPrompt(Context context, StickerPack.PackInfo sticker)
    {
        removeAllViews();

        float density = context.getResources().getDisplayMetrics().density;
        int hPadding = (int)(20 * density), vPadding = (int)(16 * density);

        Button button = new Button(context);
        // The id lets the description be placed ABOVE the button.
        button.setId(android.R.id.button1);
        button.setText(R.string.download);
        button.setTextSize(14);
        button.setTextColor(0xFFFFFFFF);
        button.setPadding(hPadding, 0, hPadding, 0);
        button.setBackgroundResource(R.drawable.bg_button_download);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int)(36 * density));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(button, params);

        TextView description = new TextView(context);

        // Replaces the literal %s with the pack name instead of formatting the string.
        description.setText(context.getString(R.string.description_download_sticker).replace("%s", sticker.name));
        description.setTextSize(16);
        description.setTextColor(0xFF464E66);
        description.setTypeface(null, Typeface.BOLD);
        description.setPadding(vPadding, 0, vPadding, vPadding);
        description.setGravity(Gravity.CENTER);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, android.R.id.button1);
        addView(description, params);

        // The click handler reads this field when tapped, not the argument, so a later call with
        // another pack changes what the button requests.
        this.sticker = sticker;

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (null != stickerListener)
                {
                    stickerListener.onDownloadRequest(EmoticonView.this, EmoticonView.this.sticker);
                }
            }
        });
    }

    /**
     * Clears the view, then fills it by type. For Sticker the spinner stays until StickerLoadTask
     * finishes and calls showEmoticonGrid, which removes it; the task runs on the thread pool
     * rather than the default serial executor.
     */
    public final void showPanel(Context context, EmoticonViewType type, StickerPack.PackInfo sticker)
    {
        removeAllViews();

        if (EmoticonViewType.Sticker == type)
        {
            ProgressBar loading = new ProgressBar(context, null, android.R.attr.progressBarStyleInverse);
            loading.setIndeterminate(true);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(loading, params);

            Pair<Context, StickerPack.PackInfo> pack = new Pair<>(context, sticker);
            new StickerLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pack);
        }
        else if (type == EmoticonViewType.Emoji)
        {
            showEmoticonGrid(context, type, Arrays.asList(EMOTICON_CODES), Arrays.asList(EMOTICON_ICONS));
        }
        else
        {
            // History: the saved JSON array of codes is read here, and any parse failure leaves
            // history null and the grid empty.
            ArrayList<String> codes = new ArrayList<>();
            ArrayList<Integer> icons = new ArrayList<>();
            ArrayList<Object> history = null;

            PushPreferences pref = new PushPreferences(context);
            String value = pref.preferences.getString("emoticon_history_new", null);
            if (null != value)
            {
                try
                {
                    JSONArray hist = new JSONArray(value);
                    ArrayList<Object> parsed = new ArrayList<>();
                    if (hist.length() > 0)
                    {
                        for (int i = 0; i < hist.length(); ++i)
                        {
                            parsed.add(hist.get(i));
                        }
                    }
                    history = parsed;
                }
                catch (Exception e)
                {

                }
            }

            if (null != history)
            {
                for (Object entry: history)
                {
                    String code = (String)entry;
                    // Codes that getEmoticonIcon does not know (icon 0) are dropped, while PNG
                    // paths are kept with MAX_VALUE.
                    int icon = getEmoticonIcon(code);
                    if (icon > 0)
                    {
                        codes.add(code);
                        icons.add(icon);
                    }
                }
            }

            showEmoticonGrid(context, type, codes, icons);
        }
    }

    /**
     * Builds an auto-fit grid of square cells. At density 2, padding is 16 px and cells are 64 px
     * for Emoji or 128 px otherwise; STRETCH_SPACING spreads any leftover width into the gaps
     * between columns.
     */
    public final void showEmoticonGrid(Context context, EmoticonViewType type, List<String> codes, List<Integer> icons)
    {
        removeAllViews();

        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int)(8 * density), iconSize = (int)((EmoticonViewType.Emoji == type ? 32 : 64) * density);

        GridView grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(iconSize);
        grid.setHorizontalSpacing(padding);
        grid.setVerticalSpacing(padding);
        grid.setPadding(padding, padding, padding, padding);
        grid.setStretchMode(GridView.STRETCH_SPACING);

        // At density 2, a sticker grid gives 128 + 160 = 288 px and an Emoji grid gives 64 + 160 =
        // 224 px.
        popupSize = iconSize + 10 * padding;

        // The adapter field is replaced on each call. Codes and icons must be the same length,
        // since the count comes from icons but the items come from codes.
        adapter = new EmoticonGridAdapter(context, iconSize, codes, icons);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        addView(grid);
    }

    /**
     * Serves one square ImageView per code, and the icon value doubles as the item id that
     * onItemClick reads.
     */
    public class EmoticonGridAdapter extends BaseAdapter
    {
        public Context context;
        public int columnWidth;
        public List<String> codes;
        public List<Integer> icons;

        public EmoticonGridAdapter(Context context, int columnWidth, List<String> codes, List<Integer> icons)
        {
            this.context = context;
            this.columnWidth = columnWidth;
            this.codes = codes;
            this.icons = icons;
        }

        @Override
        public int getCount() { return icons.size(); }

        @Override
        public Object getItem(int position) { return codes.get(position); }

        /**
         * Returning the icon as the id lets onItemClick get it back as an int from the id
         * argument.
         */
        @Override
        public long getItemId(int position) { return icons.get(position); }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ImageView image;
            // Recycled cells keep their size and scale type, so only the image is set again below.
            if (null == convertView)
            {
                image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                image.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
            }
            else
            {
                image = (ImageView)convertView;
            }

            int res = icons.get(position);
            // MAX_VALUE marks a PNG path: the code is loaded as a bitmap, and the default sticker
            // image is used when loading returns null.
            if (res != Integer.MAX_VALUE)
            {
                image.setImageResource(res);
            }
            else
            {
                String path = codes.get(position);
                Bitmap bitmap = StickerPack.loadBitmap(context, path);
                if (null != bitmap)
                {
                    image.setImageBitmap(bitmap);
                }
                else
                {
                    image.setImageResource(R.drawable.img_default_sticker);
                }
            }

            return image;
        }
    }

    /**
     * PNG codes open or move the preview popup. Other codes are inserted into inputField as an
     * image span and reported with action 1.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        String code = (String)parent.getItemAtPosition(position);
        int icon = (int)id;

        if (isPngFile(code))
        {
            // The popup is built only once. Its panel's click listener reads the Pair tag set
            // below, so the tag must be refreshed before every show.
            if (null == popup)
            {
                View panel = LayoutInflater.from(getContext()).inflate(R.layout.dialog_emoticon_cp, null);
                popup = new PopupWindow(panel, popupSize, popupSize);
                popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popup.setOutsideTouchable(false);
                popup.setFocusable(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    popup.setOverlapAnchor(true);
                }

                popup.update();

                panel.setOnClickListener(new EmoticonPopupClickListener(this));
            }
            else if (popup.isShowing())
            {
                popup.dismiss();
            }

            ImageView image = (ImageView)popup.getContentView().findViewById(R.id.image);
            popup.getContentView().setTag(new Pair<>(code, icon));
            if (icon != Integer.MAX_VALUE)
            {
                image.setImageResource(icon);
            }
            else
            {
                Bitmap bitmap = StickerPack.loadBitmap(getContext(), code);
                if (null != bitmap)
                {
                    image.setImageBitmap(bitmap);
                }
                else
                {
                    image.setImageResource(R.drawable.img_default_sticker);
                }
            }

            // Centers the popup on the tapped cell. Example: popupSize 288 and a 128 px cell give
            // x = y = -80. Before Android M the anchor cannot be overlapped, so the popup would
            // open below the cell; subtracting the cell height lifts it back over the cell.
            int originalWidth = view.getWidth(), originalHeight = view.getHeight();
            int x = -((popupSize - originalWidth) / 2),
                y = -((popupSize - originalHeight) / 2);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                y -= originalHeight;
            }

            popup.showAsDropDown(view, x, y);
        }
        else
        {
            if (null != inputField)
            {
                // The image is sized to the field's text size in pixels.
                int size = Math.round(inputField.getTextSize());
                int pos = inputField.getSelectionStart();
                int start = 0;
                String text = code;

                // If the character before the cursor is not a space, a space is prepended and the
                // span starts at index 1, so the space stays plain text. Example: with the cursor
                // after "hi", ":) " inserts " :) " and only ":) " becomes an image.
                if (pos > 0)
                {
                    char ch = inputField.getText().charAt(pos - 1);
                    if (ch != ' ')
                    {
                        start = 1;
                        text = " " + code;
                    }
                }

                // Only non-PNG codes reach this branch, so icon is a drawable resource id here.
                Drawable d = getContext().getResources().getDrawable(icon);
                d.setBounds(0, 0, size, size);

                SpannableString img = new SpannableString(text);
                img.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), start, img.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // A selection start of -1 means there is no cursor, so the span is appended at the
                // end.
                if (pos > -1)
                {
                    inputField.getText().insert(pos, img);
                }
                else
                {
                    inputField.append(img);
                }
            }

            if (null != emoticonListener)
            {
                emoticonListener.onEmoticonViewItemClick(1, code, icon);
            }
        }
    }

    public void setOnEmoticonViewItemClickListener(OnEmoticonViewItemClickListener listener)
    {
        emoticonListener = listener;
    }

    public void setOnStickerDownloadRequestListener(OnStickerDownloadRequestListener listener)
    {
        stickerListener = listener;
    }
}
