package common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brineno.app.charge.G;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Avatar of one message sender, cached as the file "<key>.png" in the app's cache folder, so that
 * later messages from the same sender find it.
 */
public class SenderAvatar {
    private String key;

    private static File avatarDirectory() {
        File directory = new File(G.context.getCacheDir(), "avatars");
        directory.mkdirs();
        return directory;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String[] listAvatarNames() {
        String[] names = avatarDirectory().list();
        return names != null ? names : new String[0];
    }

    public void setBitmap(Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(new File(avatarDirectory(), key + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Bitmap getBitmap(String key) {
        File file = new File(avatarDirectory(), key + ".png");
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }
}
