/*
 * Lists a sticker pack's image files off the main thread and hands them to its EmoticonView as a
 * grid. Each file becomes the code "folder/filename" paired with Integer.MAX_VALUE, the marker the
 * grid uses to load a bitmap from that path.
 */
package com.syriza.cmp.sticker;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.sticker.StickerPack;

public class StickerLoadTask extends AsyncTask<Pair<Context, StickerPack.PackInfo>, Object, Pair<List<String>, List<Integer>>>
{
    public final EmoticonView owner;

    public StickerLoadTask(EmoticonView owner)
    {
        this.owner = owner;
    }

    @Override
    public Pair<List<String>, List<Integer>> doInBackground(Pair<Context, StickerPack.PackInfo>[] params)
    {
        Pair<Context, StickerPack.PackInfo> param = params[0];
        List<String> codes = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();

        StickerPack.PackInfo sticker = param.second;
        if (null != sticker)
        {
            File dir = StickerPack.getPackDir(param.first, sticker, false);
            String name = dir.getName();
            // A null pack or a missing folder gives empty lists, so the grid shows nothing. File
            // order follows listFiles, which does not sort.
            if (dir.exists())
            {
                for (File file: dir.listFiles())
                {
                    if (file.isFile())
                    {
                        String filename = file.getName();

                        // The tab_ and shop_ images are skipped.
                        if (filename.startsWith("tab_") || filename.startsWith("shop_")) continue;

                        codes.add(name + "/" + filename);
                        icons.add(Integer.MAX_VALUE);
                    }
                }
            }
        }

        return new Pair<>(codes, icons);
    }

    @Override
    public void onPostExecute(Pair<List<String>, List<Integer>> result)
    {
        // Runs on the main thread and replaces the loading spinner with the grid.
        owner.showEmoticonGrid(owner.getContext(), owner.type, result.first, result.second);
    }
}
