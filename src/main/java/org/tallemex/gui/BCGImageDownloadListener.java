/*
 * Callback that receives downloaded banner bitmaps together with the caller's object.
 */
package org.tallemex.gui;

import java.util.List;

public interface BCGImageDownloadListener {
	public void hasImage(List<BannerDisplay.BitmapAndLink> result, Object object);
}
