package mireka.address;

import java.util.Locale;

import org.xbill.DNS.Name;
import org.xbill.DNS.TextParseException;

/**
 * Domain case-insensitive. The original appearance of the domain name is
 * preserved in this class.
 */
public class Domain {
    private final String value;
    private final String valueInLowerCase;

    public Domain(String value) {
        this.value = value;
        // Locale.US keeps lowercasing independent of the device locale. The constructor
        // dereferences value, so a null value throws here.
        this.valueInLowerCase = value.toLowerCase(Locale.US);
    }

    /**
     * @return the value used if this domain is used inside address in SMTP
     *         commands.
     */
    public String smtpText() {
        return value;
    }

    /**
     * Hash and equality use the lowercased form, so "Example.COM" equals "example.com" with the
     * same hash. toString and smtpText keep the original spelling.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result =
                prime * result
                        + ((valueInLowerCase == null) ? 0 : valueInLowerCase
                                .hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Domain other = (Domain) obj;
        if (valueInLowerCase == null) {
            if (other.valueInLowerCase != null)
                return false;
        } else if (!valueInLowerCase.equals(other.valueInLowerCase))
            return false;
        return true;
    }

    /**
     * @return the original textual representation of the domain as it was
     *         constructed.
     */
    @Override
    public String toString() {
        return value;
    }

    public Name toName() throws RuntimeException {
        String absoluteNameString;
        // Name.fromString treats a name without a trailing dot as relative. Appending one makes
        // "example.com" absolute as "example.com.".
        if (value.endsWith(".")) {
            absoluteNameString = value;
        } else {
            absoluteNameString = value + ".";
        }
        Name name;
        try {
            name = Name.fromString(absoluteNameString);
        } catch (TextParseException e) {
            // Unparseable names surface as an unchecked exception wrapping the TextParseException.
            throw new RuntimeException(e);
        }
        return name;
    }

}
