/*
 * Wraps an EditText as a single-line text field driven from the engine, and reports user edits to
 * native code through a stored deputy handle. View changes are posted with runOnUiThread, so
 * callers may be on other threads, while getText reads the view on the calling thread. Edits reach
 * afterTextChanged only while the watcher is attached. Gaining focus attaches it and losing focus
 * detaches it. setText detaches it around its own change, so text set by code is not reported.
 */
package com.dalbetro.japppipe;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class ADTextField extends ADView implements TextWatcher, TextView.OnEditorActionListener, View.OnFocusChangeListener
{
	private String _text = null;
	/**
	 * Native handle passed back in callbacks; 0 means no native listener, and edits are then not
	 * reported.
	 */
	private long _textFieldDeputy = 0;

	/**
	 * Whether it runs at once on the UI thread or is queued in order from another thread, view
	 * creation happens before the minimum width is set.
	 */
	public ADTextField(int x, int y, int w, int h)
	{
		this();
		setFrame( x, y, w, h);
	}

	public ADTextField()
	{
		_mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				initWithNativeView( new EditText(ADMainActivity.getMainActivity() ) );
			}
		});
	}

	/**
	 * Makes the field focusable, transparent, plain text, sans-serif, one line and free of extra
	 * font padding. It registers this object for focus changes and editor actions, but not as the
	 * text watcher.
	 */
	protected void initWithNativeView( final EditText view )
	{
		super.initWithNativeView(view);
		final ADTextField watcher = this;
		_mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				_view.setFocusable(true);
				_view.setOnFocusChangeListener(watcher);
				_view.setBackgroundColor(Color.TRANSPARENT);
				view.setOnEditorActionListener(watcher);
				view.setInputType(InputType.TYPE_CLASS_TEXT);
				view.setTypeface(Typeface.SANS_SERIF);
				view.setIncludeFontPadding(false);
				view.setLines( 1 );
			}
		});
	}

	public void setTextFieldDeputy(long deputy)
	{
		_textFieldDeputy = deputy;
	}

	/**
	 * Pads the frame by a quarter of the height above and below, so y 100 and h 40 become y 90 and
	 * a height of 60. The minimum width uses the unpadded w.
	 */
	public void setFrame(final int x, final int y, final int w, final int h)
	{
		//grow the frame by a quarter of the height above and below the text
		super.setFrame(x, (int)(y-(h*0.25)), w, (int)(h*1.5) );

		ADLog.i( this, "asapppipe", "Setting frame x + " + x + " y " + y + " w " + w + " h " + h );

		_mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				if( null != _view )
				{
					((EditText)_view).setMinWidth(w);
				}
			}
		});
	}

	/**
	 * Detaches the watcher while replacing the text, so afterTextChanged does not report this
	 * change, and null becomes an empty string. setTextKeepState keeps the current selection where
	 * it can. The watcher is attached again even if the field has no focus.
	 */
	public void setText( final String text)
	{
		final TextWatcher watcher = this;

		_mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				_text = text;
				if (null != _view) {
					((EditText) _view).removeTextChangedListener(watcher);
					if (null != text) {
						((EditText) _view).setTextKeepState(text, TextView.BufferType.EDITABLE);
					} else {
						((EditText) _view).setTextKeepState("", TextView.BufferType.EDITABLE);
					}
					((EditText) _view).addTextChangedListener(watcher);
				}
			}
		});
	}

	/**
	 * Refreshes the cached _text from the view. Returns null before the view exists, even if
	 * setText was already called.
	 */
	public String getText()
	{
		if( null != _view )
		{
			_text = ((EditText)_view).getText().toString();
			return _text;
		}
		return null;
	}

	public void setFontSize( final int size )
	{
		_mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				if( null != _view )
				{
					((EditText)_view).setTextSize(size);
				}
			}
		});
	}

    /**
     * Toggles only the auto-correct bit and keeps the class and other flags of the input type;
     * setAutoCompletion does the same for auto-complete.
     */
    public void setAutoCorrection(final boolean autoCorrection)
    {
        _mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                if( null != _view )
                {
                    if( autoCorrection )
                    {
                        ((EditText)_view).setInputType( ((EditText)_view).getInputType() | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT );
                    }
                    else
                    {
                        ((EditText)_view).setInputType( ((EditText)_view).getInputType() & (~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT) );
                    }
                }
            }
        });
    }

    public void setAutoCompletion(final boolean autoCompletion)
    {
        _mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                if( null != _view )
                {
                    if( autoCompletion )
                    {
                        ((EditText)_view).setInputType( ((EditText)_view).getInputType() | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE );
                    }
                    else
                    {
                        ((EditText)_view).setInputType( ((EditText)_view).getInputType() & (~InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) );
                    }
                }
            }
        });
    }

	public void setTextColour(final int r, final int g, final int b, final int a)
	{

		_mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				((EditText)_view).setTextColor( ADView.colorFromRGBA(r,g,b,a) );
			}
		});
	}

	/**
	 * Takes focus, which attaches the text watcher through onFocusChange, then asks implicitly for
	 * the soft keyboard.
	 */
	public void requestFocus()
	{
		_mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				if( null != _view )
				{
					_view.requestFocus();
					InputMethodManager imm = (InputMethodManager) ADMainActivity.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(_view, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
	}

	/**
	 * Drops focus, then hides the keyboard using the view's window token.
	 */
	public void dismissFocus()
	{
		_mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				if( null != _view )
				{
					_view.clearFocus();
					InputMethodManager imm = (InputMethodManager) ADMainActivity.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_view.getWindowToken(), 0 );
				}
			}
		});
	}

	@SuppressWarnings("UnusedDeclaration")
	public native void nativeTextFieldDidEnterText(long editTextPtr, String newText);

	/**
	 * Called from afterTextChanged with the deputy handle, once per edit while the watcher is
	 * attached.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public native void nativeTextFieldDidEditText(long editTextPtr);

	@Override
	public void afterTextChanged(Editable s)
	{
		ADLog.v( this, "asapppipe", "afterTextChanged" );
		if( 0 != _textFieldDeputy )
		{
			nativeTextFieldDidEditText( _textFieldDeputy );
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		ADLog.v( this, "asapppipe", "beforeTextChanged" );
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		ADLog.v( this, "asapppipe", "onTextChanged" );
	}

	/**
	 * Only logs Done and Enter; returning false leaves the action to the default handling.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if( v != _view )
		{
			return false;
		}
		if( EditorInfo.IME_ACTION_DONE == actionId )
		{
			ADLog.v( this, "asapppipe", "Received onEditorAction IME_ACTION_DONE" );
		}
		else if( event != null)
		{
			if( KeyEvent.KEYCODE_ENTER == event.getKeyCode() )
			{
				ADLog.v( this, "asapppipe", "Received onEditorAction KEYCODE_ENTER" );
			}
		}
		return false;
	}

	/**
	 * The else branch also runs for any other view and detaches the watcher from the field.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		ADLog.v( this, "asapppipe", "onFocusChange with value: " + hasFocus );
		if( v == _view && hasFocus )
		{
			// setText may have added the watcher already: it is added once
			((EditText)_view).removeTextChangedListener(this);
			((EditText)_view).addTextChangedListener(this);
		}
		else
		{
			((EditText)_view).removeTextChangedListener(this);
		}
	}
}
