/*
 * Holds one channel's settings as a serializable value object: its type, the maximum number of
 * interactions allowed on it and whether intelligent routing is on. Equality and hashing both use
 * all three fields, so two instances with the same settings match as map keys or set members.
 */
package com.syratec.core.security.data;

import com.syratec.svc.agent.info.ChannelType;

import java.io.Serializable;

public class ChannelData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	

	private ChannelType type;
	private int maxAllowedInteractions;
	private boolean intelligentRouting;

	public ChannelType getType() {
        return type;
    }

    public void setType(ChannelType type) {
        this.type = type;
    }

    public int getMaxAllowedInteractions() {
		return maxAllowedInteractions;
	}

	public void setMaxAllowedInteractions(int maxAllowedInteractions) {
		this.maxAllowedInteractions = maxAllowedInteractions;
	}

	public boolean isIntelligentRouting() {
		return intelligentRouting;
	}

	public void setIntelligentRouting(boolean intelligentRouting) {
		this.intelligentRouting = intelligentRouting;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "ChannelData [type=" + type + ", maxAllowedInteractions="
				+ maxAllowedInteractions + ", intelligentRouting="
				+ intelligentRouting + "]";
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the primes Boolean.hashCode uses for true and false; starting from 1,
		// true gives 31*1+1231 = 1262 and false gives 1268.
		result = prime * result + (intelligentRouting ? 1231 : 1237);
		result = prime * result + maxAllowedInteractions;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing getClass rather than using instanceof means a subclass instance never equals a
		// ChannelData.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ChannelData other = (ChannelData) obj;
		if (intelligentRouting != other.intelligentRouting) {
			return false;
		}
		if (maxAllowedInteractions != other.maxAllowedInteractions) {
			return false;
		}
		// Types are compared by reference, not equals(), so only the same ChannelType instance
		// matches, and two null types count as equal.
		if (type != other.type) {
			return false;
		}
		return true;
	}

	
}
