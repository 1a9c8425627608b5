/*
 * Handles a tap on the sticker preview popup. It dismisses the popup, then, if the view has an
 * item listener and the tapped view carries a tag, reports action 2 with the tag's code and icon
 * id.
 */
package com.syriza.cmp.sticker;

import android.util.Pair;
import android.view.View;

public class EmoticonPopupClickListener implements View.OnClickListener
{
    public final EmoticonView emoticonView;

    public EmoticonPopupClickListener(EmoticonView emoticonView)
    {
        this.emoticonView = emoticonView;
    }

    @Override
    public void onClick(View v)
    {
        emoticonView.popup.dismiss();

        if (null != emoticonView.emoticonListener)
        {
            @SuppressWarnings("unchecked")
            Pair<String, Integer> tag = (Pair<String, Integer>)v.getTag();
            if (null != tag)
            {
                emoticonView.emoticonListener.onEmoticonViewItemClick(2, tag.first, tag.second);
            }
        }
    }
}
