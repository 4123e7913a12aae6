package org.bradero.lib;

import android.content.Context;
import android.widget.EditText;

/**
 * Text field under the GL view that takes the keyboard input for the game.
 */
public class GF2EditText extends EditText
{
	/**
	 * A plain EditText under its own type, handed to the GL view through setTextField.
	 */
	public GF2EditText(Context context)
	{
		super(context);
	}
}
