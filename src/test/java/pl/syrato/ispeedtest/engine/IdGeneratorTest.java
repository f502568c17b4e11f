package pl.syrato.ispeedtest.engine;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdGeneratorTest {

	@Test
	public void idIsUpperCaseHexOfTheDigest() {
		IdGenerator.setContext(RuntimeEnvironment.getApplication());
		String id = IdGenerator.generateId(40);

		// hex digits, letters among them, not decimal sums of two digits
		assertTrue(id, id.matches("[0-9A-F]+") && id.matches(".*[A-F].*"));
	}
}
