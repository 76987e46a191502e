/*
 * Contract for the image-select screen's presenter: convert one image Uri or a list of them using
 * scale and convert factors, and release running work on destroy.
 */
package velvovan.svgviewer.multipleImageConvertor.presenter;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

public interface ImageSelectPresenter {

	void convertAllFiles(Context context, ArrayList<Uri> files, Float scaleFactor, Float convertFactor);

	void generateImageFile(Context context, Uri file, Float scaleFactor, Float convertFactor);

	void onDestroy();

}
