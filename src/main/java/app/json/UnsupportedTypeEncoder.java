/*
 * Encoder that rejects every object it receives by throwing b_2 with the object's canonical class
 * name. instance is a shared copy.
 */
package app.json;

import app.descriptor.b_2;
import app.descriptor.d_2;
import app.descriptor.e_2;

public final class UnsupportedTypeEncoder implements d_2<Object> {
    public final static UnsupportedTypeEncoder instance = new UnsupportedTypeEncoder();

    @Override
    public final void a(Object object, e_2 context) {
        throw new b_2("Couldn't find encoder for type "
                + object.getClass().getCanonicalName());
    }
}
