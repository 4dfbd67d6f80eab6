// Stand-in for the NFC radio link to the tag (a device): a Robolectric shadow of android.nfc.tech.NfcV that hands
// each command to the SimulatedTag with the tag's UID. A tag that left the field throws TagLostException.
package com.lorrobex.stubs;

import android.nfc.tech.NfcV;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

// extends Robolectric's shadow of the base class: NfcV.close() and connect() call through to it
@Implements(NfcV.class)
public class ShadowNfcV extends ShadowBasicTagTechnology {

    @RealObject
    private NfcV realNfcV;

    @Implementation
    protected void connect() throws IOException {
        SimulatedTag.find(realNfcV.getTag());
        super.connect();
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (!isConnected())
            throw new IllegalStateException("Call connect() first!");
        return SimulatedTag.find(realNfcV.getTag()).transceive(data);
    }

}
