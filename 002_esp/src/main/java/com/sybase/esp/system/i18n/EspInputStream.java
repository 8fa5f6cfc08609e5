package com.sybase.esp.system.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * This class extends InputStream and reads the character from source inputstream. If the character's unicode is
 * more than 255, return the unicode format of the character, for example, \u8654.
 * If the character's unicode is not more than 255, return the byte of the character directly.
 */
public class EspInputStream extends InputStream {

	public EspInputStream(final InputStream inputstream) {
		this(inputstream,"UTF-8");
	}

	public EspInputStream(final InputStream inputstream, final String sourceEncordingType) {
		_sourceEncoding = sourceEncordingType;

        try {
			_sourceStream = new InputStreamReader(inputstream,_sourceEncoding);
        } catch (final UnsupportedEncodingException e) {
        	e.printStackTrace();
        	_sourceStream = null;
        }

        _currentChar = null;
        _charIndex = -1;
	}

	@Override
	public int read() throws IOException {
		if (_charIndex == -1) {
			final int charUnicode = _sourceStream.read();
			if (charUnicode > 255) {
				// encode into unicode-format
				final String unicode = Integer.toHexString(charUnicode);
				_currentChar = "\\u0000".substring(0, 4 - unicode.length() + 2) + unicode;
				_charIndex = 1;
				return _currentChar.charAt(0);
			}
			return charUnicode;
		}

		final char readChar = _currentChar.charAt(_charIndex);
		_charIndex = _charIndex + 1;

		if (_charIndex == _currentChar.length()) {
			_charIndex = -1;
			_currentChar = null;
		}

		return readChar;
	}

	private InputStreamReader _sourceStream;
	private String _sourceEncoding;
	private String _currentChar;
	private int _charIndex;
}
