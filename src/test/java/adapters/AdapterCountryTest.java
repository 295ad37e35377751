package adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Filter;

import classes.Arrays;
import classes.Country;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The country dialog: typing narrows the list by name, and a click on a row of the narrowed list
 * picks that row's code.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterCountryTest {

	@Test
	public void filteredRowGivesItsCode() throws Exception {
		// Built as FragmentHome builds it.
		ArrayList<Country> countries = new ArrayList<Country>();
		for (int i = 0; i < Arrays.country1.length; i++)
			countries.add(new Country(Arrays.country1[i], Arrays.country2[i]));
		AdapterCountry adapter = new AdapterCountry(RuntimeEnvironment.getApplication(), countries);

		filter(adapter.getFilter(), "KING");
		assertEquals(1, adapter.getCount());
		assertEquals("GB", adapter.getCountryCode(0));

		filter(adapter.getFilter(), "");
		assertEquals(Arrays.country1.length, adapter.getCount());
		assertEquals("", adapter.getCountryCode(0));
	}

	/** The filter runs on its own thread and publishes on the main looper. */
	private static void filter(Filter filter, String text) throws InterruptedException {
		final AtomicBoolean done = new AtomicBoolean();
		filter.filter(text, new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {
				done.set(true);
			}
		});
		long end = System.currentTimeMillis() + 5000;
		while (!done.get() && System.currentTimeMillis() < end) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
