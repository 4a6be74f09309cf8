/*
 * Compares the two resource classes by reflection. For every nested class of the committed R that
 * the generated R also has, each same-named int field must hold the same value in both. The count
 * of compared fields must end above zero.
 */
package jp.talveren.android.pf.greeapp1604;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Code of the platform refers to resources through the committed net.talveren.asdk.webview.R: its numbers must be those of the built resources. */
public class ResourceIdsTest {
	@Test
	public void namesInBothResourceClassesHaveTheSameNumber() throws Exception {
		int compared = 0;
		for (Class<?> committedType : net.talveren.asdk.webview.R.class.getDeclaredClasses()) {
			Class<?> generatedType;
			try {
				// Nested classes are matched by simple name, so committed R$id is paired with
				// generated R$id. A kind the generated R lacks is skipped rather than failed.
				generatedType = Class.forName(R.class.getName() + "$" + committedType.getSimpleName());
			} catch (ClassNotFoundException e) {
				continue;
			}
			for (Field generated : generatedType.getDeclaredFields()) {
				Field committed;
				try {
					committed = committedType.getDeclaredField(generated.getName());
				} catch (NoSuchFieldException e) {
					continue;
				}
				// Only int fields are compared. A same-named field of another type is passed over.
				if (committed.getType() == int.class) {
					assertEquals(committedType.getSimpleName() + "." + generated.getName(),
							committed.getInt(null), generated.getInt(null));
					compared++;
				}
			}
		}
		// Guards against an empty pass: if nothing matched, every loop would have continued and
		// the test would succeed without checking anything.
		assertTrue(compared > 0);
	}
}
