/*
 * A custom item id split into its provider prefix and the provider's own id at the first colon,
 * the prefix lower-cased as ItemSpec compares it: "Nexo:ruby" gives nexo / ruby and
 * "itemsadder:ns:ruby" gives itemsadder / ns:ruby. An id without a colon has no provider.
 */
package com.renlaza.speawaysdk.item;

import java.util.Locale;
import java.util.Optional;

/**
 * A prefixed custom item id.
 *
 * @param prefix provider prefix, lower-case
 * @param id     the provider's id
 */
public record ItemIdentifier(String prefix, String id) {

    /** Splits at the first colon; empty when there is none. */
    public static Optional<ItemIdentifier> parse(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        int colon = raw.indexOf(':');
        if (colon < 0) {
            return Optional.empty();
        }
        return Optional.of(new ItemIdentifier(raw.substring(0, colon).toLowerCase(Locale.ROOT), raw.substring(colon + 1)));
    }
}
