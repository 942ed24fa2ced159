/*
 * Holds mutable text in a StringBuilder and offers search, comparison, replacement, appending and
 * number parsing. Ranges are given as (start, length), where a negative length means up to the
 * end, and searches return absolute indices or -1. One constructor loads a file as UTF-8, from the
 * app's assets first and its private files second. If both fail, the builder is left null:
 * loaded() returns false and toString falls back to Object.toString, while the other methods need
 * loaded text. writeToFile stores the text in the app's private files as UTF-8.
 */
package com.dalbetro.japppipe;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class ADString{
	/*
	 * this class simulates the basic funcionality of NSString in iOS and OSX
	 * the serves has a wrapper for the Java String class
	 */
	private StringBuilder _internalString;

	public ADString(String nativeString){
		ADLog.d(this,"asapppipe", "creating java ADString from string " + nativeString);
		_internalString = new StringBuilder(nativeString);
	}

	public ADString(ADString other){
		ADLog.d(this,"asapppipe", "creating java ADString from ADString " + other);
		_internalString = new StringBuilder(other.toString());
	}

	public ADString(CharSequence nativeCharSeq){
		ADLog.d(this,"asapppipe", "creating java ADString from charSeq " + nativeCharSeq);
		_internalString = new StringBuilder(nativeCharSeq);
	}

	//creates an empty string
	public ADString(int lengthCount){
		ADLog.d(this,"asapppipe", "creating java ADString!!!");
		// lengthCount only sets the builder's capacity; the content starts empty.
		_internalString = new StringBuilder(lengthCount);
	}

	public ADString(char ch){
		_internalString = new StringBuilder(String.valueOf(ch));
	}

	public ADString(ADString other, int _location, int _length){
        // Builds the substring first, then copies it through the ADString copy constructor.
        this(other.subString(_location, _length));
	}

	public ADString(byte[] _in) {
		// Decodes the bytes as UTF-8. Malformed sequences become replacement characters rather
		// than throwing.
		_internalString = new StringBuilder(new String(_in, StandardCharsets.UTF_8));
    }

	//the boolean flag is not used
	public ADString(ADString filePathName, boolean shouldRunInThread ){
		ADLog.i(this,"asapppipe", "creating java ADString from file named " + filePathName);

		InputStream stream = null;
		try {
			// look in the assets first, then in the app's private files
			try {
				// A successful asset read returns straight away; the finally block still closes
				// the stream.
				stream = ADMainActivity.getMainActivity().getAssets().open(filePathName.toString());
				_internalString = new StringBuilder(readFromFile(stream));
				return;
			}
			catch (IOException asset_ex){
				// Closes an asset stream that opened but failed to read before trying the private
				// file.
				if (stream != null) {
					try { stream.close(); } catch (IOException ignored) {}
				}
			}
			try {
				stream = ADMainActivity.getMainActivity().openFileInput(filePathName.toString());
				_internalString = new StringBuilder(readFromFile(stream));
			}
			catch (IOException ex){
				ADLog.w(null, "asapppipe", "Generic error while reading from file:" + ex.getMessage());
				// A null builder is the failure marker that loaded() and toString check.
				_internalString = null;
			}
		}
		finally {
			if (stream != null) {
				try { stream.close(); } catch (IOException ignored) {}
			}
		}
	}

	/****************************************/
	/* Getters											 		*/
	/****************************************/

	public boolean loaded(){
		// False only when the file constructor found the name in neither the assets nor the
		// private files.
		return _internalString != null;
	}

    public char[] getCharacters(){
		return _internalString.toString().toCharArray();
	}

	public byte[] getBytes() {
		return _internalString.toString().getBytes(StandardCharsets.UTF_8);
	}
	
	public boolean startsWith(ADString _prefix){
		return this.startsWith(_prefix.toString());
	}
	
	public boolean startsWith(String _prefix){
		return _internalString.toString().startsWith(_prefix);
	}
	
    public void copy(ADString _copy){
		_internalString = new StringBuilder(_copy.toString());
	}

	public boolean isEqual(ADString other) {
		return isEqualToString(other);
    }

	/****************************************/
	/* String length, index and navigation 	*/
	/****************************************/
	public void setLength(int len){
		// Truncates the text, or pads it with '\0' characters when len is larger.
		_internalString.setLength(len);
	}

	public int length() {
		return _internalString.length();
	}

	public int indexOfCharacter(char ch, int start, int length){
		//length< 0 means we travel all to the end of the string
		int len = (length < 0) ? _internalString.length()-start : length;
		// The window is [start, start + len), and an end past the text throws
		// StringIndexOutOfBoundsException. For example, "hello world" with 'o', start 5 and length
		// -1 searches " world", finds 2 and returns 7.
		int index = _internalString.substring(start, len+start).indexOf(String.valueOf(ch));
		return (index < 0) ? index : start + index;
	}
	
	public int indexOfString(ADString str){
		return _internalString.indexOf(str.toString());
	}
	
	public int indexOfString(String str){
		return _internalString.indexOf(str);
	}
	
	public int indexOfCharacterBackSearch(char ch, int start, int length){
		//length< 0 means we travel all to the end of the string
		int len = (length < 0) ? _internalString.length()-start : length;
		// Same window as indexOfCharacter, but returns the last match in it.
		int index = _internalString.substring(start, len+start).lastIndexOf(String.valueOf(ch));
		return (index < 0) ? index : start + index;
	}
	
	public int indexOfStringBackSearch(ADString str){
		return _internalString.lastIndexOf(str.toString());
	}
	
	public int indexOfString(ADString str, int startIndex){
		return _internalString.indexOf(str.toString(), startIndex);
	}
	
	public int indexOfString(ADString str, int start, int length){
		//length< 0 means we travel all to the end of the string
		int len = (length < 0) ? _internalString.length()-start : length;
		int index = _internalString.substring(start, len+start).indexOf(str.toString());
		return (index < 0) ? index : start + index;
	}
	
	public char characterAtIndex(int index){
		return _internalString.charAt(index);
	}
	
	public ADString subString(int start, int length){//negative length returns substring till end
		if(length < 0) return new ADString(_internalString.substring(start));
		// For example, "abcdef" with start 2 and length 3 gives "cde".
		return new ADString(_internalString.substring(start, length+start));
	}
	
	public int replaceStringWithCharacter(ADString str, char ch){
		return replaceStrings(str, new ADString(String.valueOf(ch)));
	}
	
	/****************************************/
	/* String comparison		 		*/
	/****************************************/
	public boolean isEqualToString(ADString str){
		// Case-sensitive comparison.
		return isEqualToString(str, false);
	}
	
	public boolean isEqualToString(String str){
		return isEqualToString(str, false);
	}
	
	public boolean isEqualToString(ADString str, boolean caseInsensitive){
		ADLog.i(this, "asapppipe", "this: " + toString() + " other: " + str + " caseIns " + caseInsensitive);
		if(caseInsensitive)
			return str.toString().equalsIgnoreCase(this.toString());
		return str.toString().equals(this.toString());
	}
	
	public boolean isEqualToString(String str, boolean caseInsensitive){
		if(caseInsensitive)
			return str.equalsIgnoreCase(this.toString());
		return str.equals(this.toString());
	}

	/****************************************/
	/* String modify		 						*/
	/****************************************/
	//XXX: very risky or inefficinet when there is a lot of replacements
	public int replaceStrings(ADString _toReplace, ADString _replacement){
        // The search resumes after the inserted text, so the replacement is never scanned again.
        // For example, replacing "a" with "aa" in "aba" gives "aabaa" and returns 2. An empty
        // pattern does nothing and returns 0.
        if (_toReplace == null || _replacement == null) return 0;
        int len = _replacement.length();
		int toReplaceLen = _toReplace.length();
        
		int last = 0, position = 0, replaceNo = 0;
		while(toReplaceLen > 0 && (position = this.indexOfString(_toReplace, last))>=0){
			_internalString.replace(position, position + toReplaceLen, _replacement.toString());
			last = len + position;
			replaceNo++;
		}
		return replaceNo;
	}
	
	public void appendString(ADString str){
		ADLog.i(this, "asapppipe", "appending to current string " + str);
		if(str != null)
			_internalString.append(str);
		ADLog.i(this, "asapppipe", "appended result " + _internalString);
	}

    public void appendString(String str){
        if(str != null)
            _internalString.append(str);
    }
	
	public void appendSubString(ADString str, int _location, int _length){
		ADLog.i(this, "asapppipe", "appending to current string " + str);
		if(str != null)
			_internalString.append(str._internalString.substring(_location, _location+_length));
		ADLog.i(this, "asapppipe", "appended result " + _internalString);
	}
	
	public void appendInt(int i){
		ADLog.i(this, "asapppipe", "appending int " + i);
		_internalString.append(i);
		ADLog.i(this, "asapppipe", "appended result " + _internalString);
	}
	
	public void appendHex(int i){
		ADLog.i(this, "asapppipe", "appending hex " + i);
		// Lowercase hex, with negative values in two's complement: -1 appends "ffffffff".
		String strHex = String.format("%x", i);
		_internalString.append(strHex);
		ADLog.i(this, "asapppipe", "appended result " + _internalString);
	}
	
	public void appendFloat(float fl, int prec){
		ADLog.i(this, "asapppipe", "appending float " + fl);
		String strFloat;
		// prec 2 turns 3.14159 into "3.14". A negative prec uses %f's default of six digits,
		// giving "3.141590".
		if(prec >= 0) strFloat = String.format("%." + prec + "f", fl);
		else strFloat = String.format("%f", fl);
		
		_internalString.append(strFloat);
		ADLog.i(this, "asapppipe", "appended result " + _internalString);
	}

	/****************************************/
	/* Parsing		 						*/
	/****************************************/
	public int intValue(){
		// Throws NumberFormatException when the text is not a number.
		return Integer.parseInt(new String(_internalString));
	}

	public double doubleValue(){
		return Double.parseDouble(new String(_internalString));
	}

	public float floatValue(){
		return Float.parseFloat(new String(_internalString));
	}
	
	/****************************************/
	/* I/O		 									*/
	/****************************************/
	private static StringBuffer readFromFile(InputStream stream) throws IOException {

		// Reads in 512-char chunks until read returns -1 at the end of the stream. The whole text
		// is logged at info level.
		ADLog.i(null,"asapppipe", "Reading from file...");
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(stream, StandardCharsets.UTF_8));
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[512];
        while(true){
            int count = reader.read(buf,0,512);
            if(count>0){
                sb.append(buf,0,count);
            }
            if(0>count){
                break;
            }
        }
		ADLog.i(null,"asapppipe", sb.toString());
		return sb;
	}

    public void writeToFile(ADString filePathName)
    {
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
        try
        {
            // MODE_PRIVATE replaces any existing file of that name in the app's private storage.
            fos = ADMainActivity.getMainActivity().openFileOutput(filePathName.toString(), Context.MODE_PRIVATE);

			osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
        	osw.write(toString());
        } catch (java.io.FileNotFoundException  notFound_ex) {
            ADLog.w(this, "asapppipe", "Write file not found: " + notFound_ex.getMessage());
        } catch (java.io.IOException generic_ex) {
            ADLog.w(this, "asapppipe", "Generic error while writing on file: " + generic_ex.getMessage());
        } finally {
          // Closing the writer flushes the encoded text into the file stream.
          try { if (osw != null) osw.close();
          } catch (java.io.IOException ignored) {}
          try { if (fos != null) fos.close();
          } catch (java.io.IOException ignored) {}
        }
    }

    public void printDebug() {
    	ADLog.d(this, "asapppipe", this.toString());
    }
    
    public String toString(){
        if(_internalString!=null) {
            return _internalString.toString();
        }
        // Reached only after a failed file load, and returns Object's class-and-hash form.
        return super.toString();
    }

}
