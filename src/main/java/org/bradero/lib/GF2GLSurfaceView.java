package org.bradero.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * The game's OpenGL ES 2 view.
 */
public class GF2GLSurfaceView extends GLSurfaceView
{
	private GF2EditText m_TextField = null;
	private GF2Renderer m_Renderer = null;

	public GF2GLSurfaceView(Context context)
	{
		super(context);
	}

	public void setGF2Renderer(GF2Renderer renderer)
	{
		m_Renderer = renderer;
		// The client version has to be set before setRenderer, which starts the GL thread.
		setEGLContextClientVersion(2);
		setRenderer(renderer);
	}

	public void setTextField(GF2EditText textField)
	{
		m_TextField = textField;
	}

	/**
	 * Hands each touch to the game on the GL thread: a move for every pointer, any other action
	 * for the pointer at the action index. The view owns the whole gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		final int action = event.getActionMasked();
		// Pointer down and up name one pointer by its action index, while a move can carry new
		// positions for every pointer.
		int first = action == MotionEvent.ACTION_MOVE ? 0 : event.getActionIndex();
		int last = action == MotionEvent.ACTION_MOVE ? event.getPointerCount() - 1 : first;
		for (int i = first; i <= last; ++i)
		{
			// Read now, because the event may be recycled before the queued runnable runs on the
			// GL thread.
			final int pointerId = event.getPointerId(i);
			final float x = event.getX(i);
			final float y = event.getY(i);
			queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					m_Renderer.onTouch(action, pointerId, x, y);
				}
			});
		}
		return true;
	}
}
