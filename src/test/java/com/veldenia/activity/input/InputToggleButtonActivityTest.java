/*
 * Robolectric test of the toggle input screen. It starts the screen with a field name, a true
 * value and a message as extras and checks that the title and message show them. It then flips the
 * toggle and presses Done, which must finish the screen with RESULT_OK and return the new state as
 * a string under the lowercase "value" extra.
 */
package com.veldenia.activity.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.veldenia.AppTestCase;
import com.veldenia.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class InputToggleButtonActivityTest extends AppTestCase {

	@Test
	public void doneReturnsTheSwitchedValue() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InputToggleButtonActivity.class)
				.putExtra("Field", "Athlete mode").putExtra("Value", true).putExtra("Msg", "For athletes");
		InputToggleButtonActivity input = Robolectric.buildActivity(InputToggleButtonActivity.class, intent).setup().get();
		assertEquals("Athlete mode", ((TextView) input.findViewById(R.id.title)).getText().toString());
		assertEquals("For athletes", ((TextView) input.findViewById(R.id.msg)).getText().toString());
		ToggleButton value = input.findViewById(R.id.value);
		assertTrue(value.isChecked());
		// One click turns the checked toggle off, so the result must read "false".
		value.performClick();
		input.findViewById(R.id.done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
		assertEquals("false", shadowOf(input).getResultIntent().getStringExtra("value"));
		assertTrue(input.isFinishing());
	}
}
