/*
 * Checks ADString's searching, comparing, editing, number parsing and file reading and writing on
 * small sample strings. Positions are zero-based. In the range arguments the expectations read the
 * second number as a length, with -1 meaning to the end.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ADStringTest extends EngineHost {

	@Test
	public void searchesForwardBackwardAndWithinARange() {
		// Positions in "asso re asso tre": the second "asso" starts at 8, "r" at 5, the last "s"
		// at 10 and "t" at 13. The range 0, 10 ends before "tre" at 13, and the range 8, 4 covers
		// 8 to 11, so the backward search there finds the "s" at 10.
		ADString hand = new ADString("asso re asso tre");
		assertEquals(0, hand.indexOfString(new ADString("asso")));
		assertEquals(8, hand.indexOfString(new ADString("asso"), 1));
		assertEquals(8, hand.indexOfStringBackSearch(new ADString("asso")));
		assertEquals(8, hand.indexOfString(new ADString("asso"), 5, -1));
		assertEquals(-1, hand.indexOfString(new ADString("tre"), 0, 10));
		assertEquals(5, hand.indexOfCharacter('r', 3, -1));
		assertEquals(-1, hand.indexOfCharacter('t', 3, 5));
		assertEquals(10, hand.indexOfCharacterBackSearch('s', 0, -1));
		assertEquals(10, hand.indexOfCharacterBackSearch('s', 8, 4));
		assertEquals('t', hand.characterAtIndex(13));
		assertTrue(hand.startsWith("asso"));
		// Passing true ignores case; the plain-string overload compares case by case.
		assertTrue(hand.isEqualToString(new ADString("ASSO RE ASSO TRE"), true));
		assertFalse(hand.isEqualToString("ASSO RE ASSO TRE"));
	}

	@Test
	public void replacesAppendsAndCutsSubstrings() {
		ADString cards = new ADString("a-b-c");
		// Both replace calls return how many replacements they made.
		assertEquals(2, cards.replaceStringWithCharacter(new ADString("-"), '+'));
		assertEquals("a+b+c", cards.toString());
		assertEquals(1, cards.replaceStrings(new ADString("a"), new ADString("aa")));
		assertEquals("aa+b+c", cards.toString());
		// An empty search string replaces nothing and returns 0.
		assertEquals(0, cards.replaceStrings(new ADString(""), new ADString("x")));

		// Starts with no text, as the final string shows.
		ADString score = new ADString(0);
		score.appendString("punti ");
		score.appendInt(61);
		score.appendString(new ADString(" "));
		// 255 is appended as lower-case "ff" with no prefix, 1.5 with 2 decimals gives "1.50", and
		// the substring from 1 of length 3 gives "ris".
		score.appendHex(255);
		score.appendFloat(1.5f, 2);
		score.appendSubString(new ADString("briscola"), 1, 3);
		assertEquals("punti 61 ff1.50ris", score.toString());

		// A length of -1 runs to the end, giving "scola"; start 2 with length 3 gives "isc".
		assertEquals("scola", new ADString("briscola").subString(3, -1).toString());
		assertEquals("isc", new ADString(new ADString("briscola"), 2, 3).toString());
	}

	@Test
	public void parsesNumbers() {
		assertEquals(120, new ADString("120").intValue());
		assertEquals(2.5, new ADString("2.5").doubleValue(), 0.0);
		assertEquals(0.25f, new ADString("0.25").floatValue(), 0f);
	}

	@Test
	public void readsFromAssetsOrAppFilesAndWritesBack() {
		// A name with false loads that file's contents: data.txt is found among the assets, and
		// saved.txt where writeToFile put it.
		ADString asset = new ADString(new ADString("data.txt"), false);
		assertEquals("carte da gioco\n", asset.toString());

		// 3000 entries of "àsso n" make about 27,000 characters with a non-ASCII letter, checking
		// that a long multibyte text survives the round trip intact.
		StringBuilder long_text = new StringBuilder();
		for (int i = 0; i < 3000; i++) {
			long_text.append("àsso ").append(i);
		}
		new ADString(long_text.toString()).writeToFile(new ADString("saved.txt"));
		ADString saved = new ADString(new ADString("saved.txt"), false);
		assertTrue(saved.loaded());
		assertEquals(long_text.toString(), saved.toString());

		// A file that cannot be found leaves loaded() false.
		assertFalse(new ADString(new ADString("missing.txt"), false).loaded());
	}
}
