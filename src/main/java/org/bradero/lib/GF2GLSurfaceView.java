package org.bradero.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The game's OpenGL ES 2 view.
 */
public class GF2GLSurfaceView extends GLSurfaceView
{
	private GF2EditText m_TextField = null;

	public GF2GLSurfaceView(Context context)
	{
		super(context);
	}

	public void setGF2Renderer(GF2Renderer renderer)
	{
		setEGLContextClientVersion(2);
		setRenderer(renderer);
	}

	public void setTextField(GF2EditText textField)
	{
		m_TextField = textField;
	}
}
