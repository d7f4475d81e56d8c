/*
 * Holds an inclusive address range in two linked forms, a textual address and a numeric bound, and
 * tests addresses against the numeric bounds only. Each string setter resolves its text through
 * InetAddress and NetUtils.toLong into the matching long. Each long setter turns a positive value
 * back into text through NetUtils.toIPAddress, so either form can be set and the other follows.
 * The constructors just call these setters.
 */
package com.syratec.core.security.service.auth.data;

import com.syratec.util.NetUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class TrustedIPRange {
    private String fromAddress;
    private String toAddress;

    /**
     * These are the only values contains compares, and both stay 0 until a setter assigns them.
     */
    private long fromAddressLong;
    private long toAddressLong;

    public TrustedIPRange() {
    }

    public TrustedIPRange(String fromAddress, String toAddress) {
        setFromAddress(fromAddress);
        setToAddress(toAddress);
    }

    public TrustedIPRange(long fromAddressLong, long toAddressLong) {
        setFromAddressLong(fromAddressLong);
        setToAddressLong(toAddressLong);
    }

    public String getFromAddress() {
        return fromAddress;
    }

    /**
     * A host name may need a DNS lookup, while a literal IP is parsed directly. On null the numeric
     * bound keeps its previous value and on an unresolvable name it is set above every address, so
     * the two forms can disagree.
     */
    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
        if (fromAddress != null) {
            try {
                InetAddress addr = InetAddress.getByName(fromAddress);
                if (addr != null) {
                    fromAddressLong = NetUtils.toLong(addr);
                }
            } catch (UnknownHostException ex) {
                // unresolvable address leaves the range matching nothing
                fromAddressLong = Long.MAX_VALUE;
            }
        }
    }

    public String getToAddress() {
        return toAddress;
    }

    /**
     * Unlike setFromAddress, a failed lookup here leaves the upper bound as it was. The range can
     * then keep matching up to an earlier address.
     */
    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
        if (toAddress != null) {
            try {
                InetAddress addr = InetAddress.getByName(toAddress);
                if (addr != null) {
                    toAddressLong = NetUtils.toLong(addr);
                }
            } catch (UnknownHostException ex) {
                // unresolvable address leaves the numeric value unchanged
            }
        }
    }

    /**
     * Null, empty or unresolvable input gives false. A host name may cost a DNS lookup on every
     * call. Both bounds are inclusive: with bounds 10 and 20, addresses converting to 10 and 20
     * match and 21 does not.
     */
    public boolean contains(String address) {
        if (address != null && !address.isEmpty()) {
            InetAddress addr = null;
            try {
                addr = InetAddress.getByName(address);
            } catch (UnknownHostException ex) {
                // treated as not contained below
            }
            if (addr == null) {
                return false;
            }

            long addrLong = NetUtils.toLong(addr);

            // When the lower bound exceeds the upper one, for example after a failed from lookup
            // set it to Long.MAX_VALUE, no address can satisfy both comparisons.
            return fromAddressLong <= addrLong && addrLong <= toAddressLong;
        }

        return false;
    }

    public long getFromAddressLong() {
        return fromAddressLong;
    }

    public void setFromAddressLong(long fromAddressLong) {
        this.fromAddressLong = fromAddressLong;
        // Only positive values are converted back to text. Zero or a negative value updates the
        // numeric bound but leaves fromAddress showing whatever it held before.
        if (fromAddressLong > 0) {
            try {
                InetAddress addr = NetUtils.toIPAddress(fromAddressLong);
                if (addr != null) {
                    this.fromAddress = addr.getHostAddress();
                }
            } catch (Exception ex) {
                // keep the previous textual address
            }
        }
    }

    public long getToAddressLong() {
        return toAddressLong;
    }

    public void setToAddressLong(long toAddressLong) {
        this.toAddressLong = toAddressLong;
        // As in setFromAddress Long, a non-positive bound keeps the old toAddress text, so the two
        // forms can disagree.
        if (toAddressLong > 0) {
            try {
                InetAddress addr = NetUtils.toIPAddress(toAddressLong);
                if (addr != null) {
                    this.toAddress = addr.getHostAddress();
                }
            } catch (Exception ex) {
                // keep the previous textual address
            }
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("TrustedIPRange").append(" fromAddress:").append(fromAddress)
                .append(" toAddress:").append(toAddress)
                .append(" fromAddressLong:").append(fromAddressLong)
                .append(" toAddressLong:").append(toAddressLong).toString();
    }
}
