/*
 * Routes taps on the chat attachment panel to image picking, file picking, camera capture or
 * sending a recorded audio clip, chosen by the tapped view's id. On API level 30 and above, images
 * and files are picked through the system document picker, and the fragment receives the result.
 * Below that level, storage permission is requested first, and the fragment's own picker runs only
 * when the permission helper returns true. The camera always goes through a camera permission
 * request before takePhoto runs.
 */
package app.chat.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.ui.PermissionUtils;

import com.syriza.cmp.freecall.R;

public class AttachmentClickListener implements View.OnClickListener {
    public final ChatWindowFragment fragment;

    public AttachmentClickListener(ChatWindowFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.sendImage == id) {
            ChatWindowFragment f = fragment;
            // On this path no storage permission is requested, and the picked image comes back to
            // the fragment under request code 1.
            if (Build.VERSION.SDK_INT >= 30) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                f.startActivityForResult(intent, 1);
            }
            else {
                FragmentActivity fa = f.getActivity();
                // pickImage runs only when the helper returns true; request code 1 is shared with
                // the image document picker above.
                if (PermissionUtils.requestWriteStorageFromFragment(fa, f, 1)) {
                    f.pickImage();
                }
            }
        }
        else if (R.id.sendFile == id) {
            ChatWindowFragment f = fragment;
            if (Build.VERSION.SDK_INT >= 30) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                // Files use request code 8 here, while the permission request below uses code 2.
                f.startActivityForResult(intent, 8);
            }
            else {
                FragmentActivity fa = f.getActivity();
                if (PermissionUtils.requestWriteStorageFromFragment(fa, f, 2)) {
                    f.pickFile();
                }
            }
        }
        else if (R.id.sendCamera == id) {
            ChatWindowFragment f = fragment;
            FragmentActivity fa = f.getActivity();
            boolean ok = PermissionUtils.requestPermissionFromFragment(fa, f, Manifest.permission.CAMERA, 210);
            if (ok) {
                f.takePhoto();
            }
        }
        else if (R.id.sendRecodeAudio == id) {
            ChatWindowFragment f = fragment;
            // The button's tag must hold an Integer, which is passed with the panel's temporary
            // recording path; a tag of any other type throws ClassCastException.
            ChatWindowFragment.sendAudio(
                f,
                f.attachmentPanel.getRecordAudioTempFilePath(),
                (Integer) v.getTag()
            );
        }
    }
}
