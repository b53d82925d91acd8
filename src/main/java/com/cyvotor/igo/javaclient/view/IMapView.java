/*
 * Contract shared by map views: BeginPaint and EndPaint bracket each frame, superonKeyDown and
 * superonKeyUp reach the base view's key handling, and the rest expose size, pause state, touch
 * mapping, CommonMapView and the Android view.
 */
package com.cyvotor.igo.javaclient.view;

import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.View;

public interface IMapView {
	boolean BeginPaint();

	void EndPaint(int width, int height);

	boolean superonKeyDown(int keyCode, KeyEvent event);

	boolean superonKeyUp(int keyCode, KeyEvent event);

	int get_Width();

	int get_Height();

	void onPause();

	void onResume();

	void onPaintCallback(int Left, int Top, int Right, int Bottom,
			int fOpaque, int mode);

	CommonMapView getCommonInterface();

	View asView();

	PointF mapMousePoints(float x, float y);

}
