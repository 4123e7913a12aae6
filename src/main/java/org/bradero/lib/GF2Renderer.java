package org.bradero.lib;

import android.opengl.GLSurfaceView;

import com.google.android.vending.expansion.downloader.Helpers;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs the native game on the GL thread: nothing is started or drawn until the activity's data
 * file is in place.
 */
public class GF2Renderer implements GLSurfaceView.Renderer
{
	private final GF2Activity m_Activity;
	private boolean m_GameStarted = false;
	private int m_Width = 0;
	private int m_Height = 0;

	public GF2Renderer(GF2Activity activity)
	{
		m_Activity = activity;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// The size is kept so the engine gets it when it starts later, since the surface can be
		// sized before the data file is ready.
		m_Width = width;
		m_Height = height;
		if (m_GameStarted)
			nativeResize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		if (!m_GameStarted)
		{
			// Until then each frame draws nothing. The flag is written on the main thread, hence
			// volatile.
			if (!m_Activity.downloadingDone)
				return;
			// The data file path is built the same way DownloadFile built it when saving.
			nativeInit(m_Width, m_Height, m_Activity.m_ApkPath, Helpers.generateSaveFileName(m_Activity, GF2Activity.m_DataFileName));
			m_GameStarted = true;
			// Runs once, on the GL thread, after nativeInit.
			m_Activity.ndkGameInitialized();
		}
		nativeRender();
	}

	// Called on the GL thread; like a resize, a touch reaches only a started game.
	void onTouch(int action, int pointerId, float x, float y)
	{
		if (m_GameStarted)
			nativeTouch(action, pointerId, x, y);
	}

	// The game engine, in the native library that the game's activity loads.
	private static native void nativeInit(int width, int height, String apkPath, String dataFilePath);

	private static native void nativeResize(int width, int height);

	private static native void nativeRender();

	private static native void nativeTouch(int action, int pointerId, float x, float y);
}
