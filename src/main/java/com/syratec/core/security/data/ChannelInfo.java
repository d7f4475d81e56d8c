/*
 * Carries the same three channel settings as ChannelData in a JAXB root element, so it can be
 * marshalled to and from XML through its getter and setter pairs. Unlike ChannelData, it is not
 * serializable and keeps Object's identity-based equals and hashCode.
 */
package com.syratec.core.security.data;

import com.syratec.svc.agent.info.ChannelType;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ChannelInfo {
	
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
		return "ChannelInfo [type=" + type + ", maxAllowedInteractions="
				+ maxAllowedInteractions + ", intelligentRouting="
				+ intelligentRouting + "]";
	}
	
    
}
