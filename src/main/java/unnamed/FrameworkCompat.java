/*
 * Each method either calls one framework constructor with its arguments unchanged or assigns one
 * argument to a public field of the object passed in. No method keeps state or checks its input.
 */
package unnamed;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.graphics.Gainmap;
import android.media.session.MediaSessionManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

/**
 * Direct wrappers around framework constructors and fields added in newer API levels.
 */
public final class FrameworkCompat {

    public static Notification.DecoratedMediaCustomViewStyle createDecoratedMediaStyle(){
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    public static MediaSessionManager.RemoteUserInfo createRemoteUserInfo(String packageName, int pid, int uid){
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    /**
     * The raw Map goes straight to the constructor, so the key and value types are checked only
     * there, not here.
     */
    public static AccessibilityNodeInfo.TouchDelegateInfo createTouchDelegateInfo(Map delegates){
        return new AccessibilityNodeInfo.TouchDelegateInfo(delegates);
    }

    /**
     * The options object must not be null, since assigning a field on null throws
     * NullPointerException; the same holds for the other setters.
     */
    public static void setOutConfig(BitmapFactory.Options options, Bitmap.Config outConfig){
        options.outConfig = outConfig;
    }

    public static void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace){
        options.inPreferredColorSpace = colorSpace;
    }

    public static void setContentMimeTypes(EditorInfo editorInfo, String[] contentMimeTypes){
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    public static Gainmap createGainmap(Bitmap bitmap){
        return new Gainmap(bitmap);
    }

    public static void setOutColorSpace(BitmapFactory.Options options, ColorSpace colorSpace){
        options.outColorSpace = colorSpace;
    }
}
