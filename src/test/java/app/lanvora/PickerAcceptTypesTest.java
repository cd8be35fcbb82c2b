package app.lanvora;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** When an accept list needs the generic binary type: an extension Android cannot map, and no generic type yet. */
@RunWith(RobolectricTestRunner.class)
public class PickerAcceptTypesTest {

    @Test
    public void onlyAnUnmappedExtensionWithoutTheGenericTypeNeedsIt() {
        assertTrue(PickerAcceptTypes.needsAnyFile(new String[] { ".lvplan" }));
        // Entries may share one attribute, in any case and spacing.
        assertTrue(PickerAcceptTypes.needsAnyFile(new String[] { "image/*, .PDF ,.LVPLAN" }));
        assertTrue(PickerAcceptTypes.needsAnyFile(new String[] { null, ".pdf", ".lvplan" }));

        assertFalse(PickerAcceptTypes.needsAnyFile(new String[] { ".pdf", "image/*" }));
        assertFalse(PickerAcceptTypes.needsAnyFile(new String[] { "", " , " }));
        assertFalse(PickerAcceptTypes.needsAnyFile(new String[] { ".lvplan", " Application/Octet-Stream " }));
        assertFalse(PickerAcceptTypes.needsAnyFile(new String[] { ".lvplan,application/octet-stream" }));
    }
}
