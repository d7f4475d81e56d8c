/*
 * Decides which named permissions a UserPermission record grants. Most constants carry a flag
 * number that the constructor splits into a word index (flag / 64, which picks one of the four VCC
 * flag words) and a bit within that word; these use the base isGranted. Other constants override
 * isGranted and combine extents flags, domain flags, per-media flags, record booleans or another
 * constant's result. The static getPermissions and getDiff methods run isGranted for every
 * constant, in declaration order. getPermissions can also filter by required role; getDiff lists
 * the permissions on which two records disagree.
 */
package com.syratec.core.security.data;

import com.syratec.core.excp.F9RuntimeException;
import com.syratec.svc.common.UserRole;
import com.syratec.util.FlagsUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

public enum PermissionEnum {
	/**
	 * Has no VCC flag, so flagIdx is -1 and the override must not call in or nonIn; it only tests
	 * extents bit 46.
	 */
	FREEDOM_ENABLED("FREEDOM_ENABLED", null) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			return checkExtents(permission, 46);
		} 
	},
	WEB_ONLY("WEB_ONLY", null) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			return checkExtents(permission, 8);
		}
	},
	/**
	 * No required role, so the role-filtered getPermissions keeps it for any role set; flag 15
	 * maps to word index 0, bit 15.
	 */
	IS_ACTIVE_FLAG("IS_ACTIVE_FLAG", 15, null),
	FORCE_CHANGE_PWD_FLAG("FORCE_CHANGE_PWD_FLAG", 16, null),
	CAN_CHANGE_PASSWORD("CAN_CHANGE_PASSWORD", 17, null),
	WEBRTC_ENABLED("WEBRTC_ENABLED", null) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			Long domainFlags = permission.getDomainFlags();
			return domainFlags != null && FlagsUtil.isSet(domainFlags, 53);
		} 
	},
	
	// agent mode
	CAN_RUN_WEB_CLIENT("CAN_RUN_WEB_CLIENT", 150, UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			// Either extents bit 8 or this entry's own VCC bit grants it; flag 150 gives word
			// index 2 (150 / 64) and bit 22 (150 % 64), read from getVccFlags3.
			return checkExtents(permission, 8) || in(permission);
		}
	},
	CAN_RUN_WEB_AGENT("CAN_RUN_WEB_AGENT", 150, UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			return checkExtents(permission, 8) || in(permission);
		}
	},
	CAN_RUN_JAVA_CLIENT("CAN_RUN_JAVA_CLIENT", 149, UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			// Complement of the web variants on extents bit 8: if that bit is set, this is denied
			// even when VCC flag 149 (index 2, bit 21) is set.
			return !checkExtents(permission, 8) && in(permission);
		}
	},
	CAN_RUN_JAVA_AGENT("CAN_RUN_JAVA_AGENT", 149, UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			return !checkExtents(permission, 8) && in(permission);
		}
	},

	/**
	 * Plain entries fall through to the base isGranted, so they are granted exactly when their VCC
	 * bit is set and the word is non-null.
	 */
	CAN_MAKE_CALLS_TO_AGENT("CAN_MAKE_CALLS_TO_AGENT", 102, UserRole.AGENT),
	CAN_MAKE_CALLS_TO_SKILL("CAN_MAKE_CALLS_TO_SKILL", 101, UserRole.AGENT),
	CAN_MAKE_CALLS_TO_EXTERNAL("CAN_MAKE_CALLS_TO_EXTERNAL", 103, UserRole.AGENT),
	CAN_MAKE_CALLS_TO_SPEED_DIAL("CAN_MAKE_CALLS_TO_SPEED_DIAL", 104, UserRole.AGENT),
	CAN_RECEIVE_TRANSFERS("CAN_RECEIVE_TRANSFERS", 19, UserRole.AGENT),
	CAN_MAKE_RECORDINGS("CAN_MAKE_RECORDINGS", 21, UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			// Both the extents bit and the VCC bit for flag 21 (index 0, bit 21) must be set.
			return checkExtents(permission, 17) && in(permission);
		}
	},
	CAN_USE_SALESFORCE_EMAILS("CAN_USE_SALESFORCE_EMAILS", 135, UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			return checkExtents(permission, 30) && in(permission);
		}
	},
	CAN_CREATE_CONFERENCE_WITH_AGENT("CAN_CREATE_CONFERENCE_WITH_AGENT", 94, UserRole.AGENT),
	CAN_CREATE_CONFERENCE_WITH_SKILL("CAN_CREATE_CONFERENCE_WITH_SKILL", 95, UserRole.AGENT),

	CAN_TRANSFER_TO_EXTERNAL("CAN_TRANSFER_TO_EXTERNAL", 98, UserRole.AGENT),
	CAN_TRANSFER_TO_SPEED_DIAL("CAN_TRANSFER_TO_SPEED_DIAL", 105, UserRole.AGENT),
	CAN_CREATE_CONFERENCE_WITH_CAMPAIGN("CAN_CREATE_CONFERENCE_WITH_CAMPAIGN", 99, UserRole.AGENT),
	CAN_CREATE_CONFERENCE_WITH_EXTERNAL("CAN_CREATE_CONFERENCE_WITH_EXTERNAL", 100, UserRole.AGENT),
	CAN_CREATE_CONFERENCE_WITH_SPEED_DIAL("CAN_CREATE_CONFERENCE_WITH_SPEED_DIAL", 106, UserRole.AGENT),

	CAN_TRANSFER_TO_AGENT("CAN_TRANSFER_TO_AGENT", 92, UserRole.AGENT),
	CAN_TRANSFER_TO_SKILL("CAN_TRANSFER_TO_SKILL", 93, UserRole.AGENT),
	CAN_TRANSFER_TO_CAMPAIGN("CAN_TRANSFER_TO_CAMPAIGN", 97, UserRole.AGENT),
	CAN_SEND_MESSAGES("CAN_SEND_MESSAGES", 22, UserRole.AGENT),
	CAN_CREATE_CHAT("CAN_CREATE_CHAT", 23, UserRole.AGENT),
	CAN_MAKE_TEST_CALLS("CAN_MAKE_TEST_CALLS", 24, UserRole.AGENT),
	/**
	 * The true argument marks a negative flag: granted when bit 33 of getVccFlags is clear, denied
	 * when it is set or the word is null.
	 */
	CAN_REMOVE_CONTACTS("CAN_REMOVE_CONTACTS", 33, true, UserRole.AGENT),
	CAN_RECEIVE_VM2EMAIL_NOTIFICATION("CAN_RECEIVE_VM2EMAIL_NOTIFICATION", 34, UserRole.AGENT),
	CAN_RECEIVE_VM2EMAIL_ATTACHMENT("CAN_RECEIVE_VM2EMAIL_ATTACHMENT", 35, UserRole.AGENT),
	/**
	 * Shares flag 37 and the agent role with the deprecated alias below, so both constants are
	 * always granted together and both appear in getPermissions results.
	 */
	CAN_PROCESS_SKILL_VOICEMAIL("CAN_PROCESS_SKILL_VOICEMAIL", 37, UserRole.AGENT),
	/** 
	 * this name is deprecated - use {@link #CAN_PROCESS_SKILL_VOICEMAIL}
	 */
	@Deprecated
	CAN_PROCESS_VOICEMAIL("CAN_PROCESS_VOICEMAIL", 37, UserRole.AGENT),
	CAN_USE_CALL_FORWARDING("CAN_USE_CALL_FORWARDING", 39, UserRole.AGENT),
	CAN_EDIT_CONTACT_SESSIONS("CAN_EDIT_CONTACT_SESSIONS", 40, true, UserRole.AGENT), // must be used with NOT operation
	CAN_TRANSFER_VOICEMAIL("CAN_TRANSFER_VOICEMAIL", 41, UserRole.AGENT),
	CAN_DELETE_VOICEMAIL_SESSION("CAN_DELETE_VOICEMAIL_SESSION", 42, UserRole.AGENT),
	CAN_ADD_DNC("CAN_ADD_DNC", 43, true, UserRole.AGENT), // must be used with NOT operation
	CAN_DIAL_DNC("CAN_DIAL_DNC", 44, UserRole.AGENT),
	CAN_CREATE_CALLBACKS("CAN_CREATE_CALLBACKS", 45, true, UserRole.AGENT), // must be used with NOT operation
	AGENT_AUTO_RECORD("AGENT_AUTO_RECORD", 46, UserRole.AGENT),
	CAN_PLAY_AUDIO_FILES_TO_CALLER("CAN_PLAY_AUDIO_FILES_TO_CALLER", 47, true, UserRole.AGENT), // must be used with NOT operation
	CAN_WRAPUP_CALL("CAN_WRAPUP_CALL", 49, true, UserRole.AGENT), // must be used with NOT operation
	CAN_PLACE_CALL_ON_HOLD("CAN_PLACE_CALL_ON_HOLD", 50, true, UserRole.AGENT), // must be used with NOT operation
	CAN_PARK_CALL("CAN_PARK_CALL", 51, true, UserRole.AGENT), // must be used with NOT operation
	CAN_SKIP_NUMBERS_IN_PREVIEW("CAN_SKIP_NUMBERS_IN_PREVIEW", 52, UserRole.AGENT),
	CAN_MANAGE_SKILL_AVAILABILITY("CAN_MANAGE_SKILL_AVAILABILITY", 53, UserRole.AGENT),
	CAN_CHANGE_PREVIEW_PREFS("CAN_CHANGE_PREVIEW_PREFS", 58, UserRole.AGENT),
	CAN_ACCESS_ALL_CONTACT_RECORDS("CAN_ACCESS_ALL_CONTACT_RECORDS", 59, UserRole.AGENT),
	CAN_REJECT_CALLS("CAN_REJECT_CALLS", 90, UserRole.AGENT),
	CAN_CONFIGURE_AUTO_ANSWER("CAN_CONFIGURE_AUTO_ANSWER", 91, UserRole.AGENT),
	CAN_PICK_SALESFORCE_OBJECT_FOR_CALL_LOG("CAN_PICK_SALESFORCE_OBJECT_FOR_CALL_LOG", 137, UserRole.AGENT),
	CAN_SELECT_SYS_RECYCLE_DISPOSITION("CAN_SELECT_SYS_RECYCLE_DISPOSITION", 96, UserRole.AGENT),
	USER_ACCESS_IS_IN_VDI_MODE("USER_ACCESS_IS_IN_VDI_MODE", 152, UserRole.AGENT),
	CAN_DOWNLOAD_EMAILS_TO_FILE("CAN_DOWNLOAD_EMAILS_TO_FILE", 170, UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			// All three checks must pass: VCC flag 170 (index 2, bit 42), extents bit 42 and
			// extents bit 9.
			return in(permission) && checkExtents(permission, 42) && checkExtents(permission, 9);
		}
	},
	
	/**
	 * Built with the two-argument constructor, so flagIdx is -1; it overrides isGranted and uses
	 * only extents bit 51.
	 */
	UNIFIED_COMMUNICATION("UNIFIED_COMMUNICATION", UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
		    return checkExtents(permission, 51);
		}
	},
    CAN_USE_CONNECTORS("CAN_USE_CONNECTORS", UserRole.AGENT) {
        @Override
        protected boolean isGranted(UserPermission permission) {
            return checkExtents(permission, 22);
        }
    },
	CAN_EDIT_NUMBER_CONTACT_FIELDS("CAN_EDIT_NUMBER_CONTACT_FIELDS", UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
		    // Negates the extents check, so a null permission or a null extents word makes this
		    // entry granted.
		    return !checkExtents(permission, 60);
		}
	},
    CAN_SHOW_DIAL_ATTEMPTS("CAN_SHOW_DIAL_ATTEMPTS", UserRole.AGENT) {
        @Override
        protected boolean isGranted(UserPermission permission) {
            return permission != null && permission.isShowDialAttempts();
        }
    },
    CAN_GET_DIALPAD_BEFORE_CONNECTION("CAN_GET_DIALPAD_BEFORE_CONNECTION", UserRole.AGENT) {
        @Override
        protected boolean isGranted(UserPermission permission) {
            return permission != null && permission.isDialpadBeforeConnection();
        }
    },
	CAN_USE_WEB_ANALYTICS("CAN_USE_WEB_ANALYTICS", UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			// Reads the third VCC word directly through the static getVccFlags instead of via a
			// flag number; index 2 and bit 28 correspond to flag 156 (2 * 64 + 28).
			final int flagIndex = 2;
			final int bitNumber = 28;
			final Long flags = getVccFlags(permission, flagIndex);
			final boolean userCanUseWebAnalytics = flags != null && FlagsUtil.isSet(flags, bitNumber);
			// The user's VCC bit and the domain-level web analytics switch must both be on.
			return permission != null && userCanUseWebAnalytics && permission.isDomainCanUseWebAnalytics();
		}
	},
	IS_REASON_CODES_ENABLED("IS_REASON_CODES_ENABLED", UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			return permission != null && permission.isReasonCodesEnabled();
		}
	},	
	IS_VOICE_MEDIA_ENABLED("IS_VOICE_MEDIA_ENABLED", UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			// Tests bit 0 of the voice media flags rather than any VCC word; the other media
			// entries below follow the same pattern with their own flag words.
			return permission != null && FlagsUtil.isSet(permission.getVoiceFlags(), 0);
		}
	},
	IS_VIDEO_MEDIA_ENABLED("IS_VIDEO_MEDIA_ENABLED", UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			// Video also needs the record's separate canUseVideo switch in addition to bit 0 of
			// the video flags.
			return permission != null && FlagsUtil.isSet(permission.getVideoFlags(), 0) && permission.isCanUseVideo();
		}
	},
	IS_CHAT_MEDIA_ENABLED("IS_CHAT_MEDIA_ENABLED", UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			return permission != null && FlagsUtil.isSet(permission.getChatFlags(), 0);
		}
	},
	IS_SOCIAL_MEDIA_ENABLED("IS_SOCIAL_MEDIA_ENABLED", UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			return permission != null && FlagsUtil.isSet(permission.getSocialFlags(), 0);
		}
	},
	IS_EMAIL_MEDIA_ENABLED("IS_EMAIL_MEDIA_ENABLED", UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			return permission != null && FlagsUtil.isSet(permission.getEmailFlags(), 0);
		}
	},
	IS_CASE_MEDIA_ENABLED("IS_CASE_MEDIA_ENABLED", UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			// Case media needs the caseMediaEnabled switch before bit 0 of the case flags is
			// tested.
			return permission != null && permission.isCaseMediaEnabled() && FlagsUtil.isSet(permission.getCaseFlags(), 0);
		}
	},
	CAN_PERFORM_CONTACT_LOOKUP("CAN_PERFORM_CONTACT_LOOKUP", UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			return permission != null && permission.isCanPerformCrmLookup();
		}
	},
	CAN_SEE_OTHER_SESSIONS("CAN_SEE_OTHER_SESSIONS", UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			return permission != null && permission.isCanSeeOtherSessions();
		}
	},
	/**
	 * Shares flag 154 (index 2, bit 26) with CAN_CHANGE_DISPLAY_LANGUAGE, so the two are always
	 * granted together.
	 */
	CAN_SELECT_LANGUAGE("CAN_SELECT_LANGUAGE", 154, UserRole.AGENT),
	IS_TCPA_MODE("IS_TCPA_MODE", UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
		    // The three TCPA entries each read one extents bit: 49 for the mode, 12 and 13 for the
		    // click-to-call and cut-and-paste options.
		    return checkExtents(permission, 49);
		}
	},
	CAN_TCPA_CLICK_TO_CALL("CAN_TCPA_CLICK_TO_CALL", UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
		    return checkExtents(permission, 12);
		}
	},
	CAN_TCPA_CUT_AND_PASTE("CAN_TCPA_CUT_AND_PASTE", UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
		    return checkExtents(permission, 13);
		}
	},
    IS_FORCE_LOGGING_MODE("IS_FORCE_LOGGING_MODE", UserRole.AGENT) {
        @Override
        protected boolean isGranted(UserPermission permission) {
            // Returns the record's force-logging switch unchanged.
            return permission.isForceLoggingEnabled();
        }
    },
    CAN_VIEW_MISSED_CALLS("CAN_VIEW_MISSED_CALLS", 155, UserRole.AGENT),
    CAN_CHANGE_DISPLAY_LANGUAGE("CAN_CHANGE_DISPLAY_LANGUAGE", 154, UserRole.AGENT),

    /**
     * Flags 157 to 164 all land in word index 2, bits 29 to 36.
     */
    CAN_TRANSFER_CHATS_TO_AGENTS("CAN_TRANSFER_CHATS_TO_AGENTS", 157, UserRole.AGENT),
	CAN_TRANSFER_CHATS_TO_SKILLS("CAN_TRANSFER_CHATS_TO_SKILLS", 158, UserRole.AGENT),
	CAN_TRANSFER_EMAILS_TO_AGENTS("CAN_TRANSFER_EMAILS_TO_AGENTS", 159, UserRole.AGENT),
	CAN_TRANSFER_EMAILS_TO_SKILLS("CAN_TRANSFER_EMAILS_TO_SKILLS", 160, UserRole.AGENT),
	CAN_CREATE_CHAT_CONFERENCE_WITH_AGENTS("CAN_CREATE_CHAT_CONFERENCE_WITH_AGENTS", 161, UserRole.AGENT),
	CAN_CREATE_CHAT_CONFERENCE_WITH_SKILLS("CAN_CREATE_CHAT_CONFERENCE_WITH_SKILLS", 162, UserRole.AGENT),
	CAN_TRANSFER_SOCIALS_TO_AGENTS("CAN_TRANSFER_SOCIALS_TO_AGENTS", 163, UserRole.AGENT),
	CAN_TRANSFER_SOCIALS_TO_SKILLS("CAN_TRANSFER_SOCIALS_TO_SKILLS", 164, UserRole.AGENT),
	
	// supervisor mode
	
	CAN_RUN_SUPERVISOR("CAN_RUN_SUPERVISOR", 167, UserRole.SUPERVISOR),
	
	CAN_RUN_WEB_SUPERVISOR("CAN_RUN_WEB_SUPERVISOR", 166, UserRole.SUPERVISOR) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			// Requires CAN_RUN_SUPERVISOR, then either extents bit 8 or this constant's own bit;
			// in() always tests the bit of the constant it is called on, here flag 166 (index 2,
			// bit 38).
			return CAN_RUN_SUPERVISOR.isGranted(permission) && (checkExtents(permission, 8) || in(permission));
		}
	},
	CAN_RUN_JAVA_SUPERVISOR("CAN_RUN_JAVA_SUPERVISOR", 165, UserRole.SUPERVISOR) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			// Same supervisor precondition, but denied when extents bit 8 is set, so at most one
			// of the web and Java supervisor entries is decided by that bit.
			return CAN_RUN_SUPERVISOR.isGranted(permission) && !checkExtents(permission, 8) && in(permission);
		}
	},
	
	CAN_VIEW_USERS_DATA("CAN_VIEW_USERS_DATA", 25, UserRole.SUPERVISOR),
	CAN_VIEW_AGENTS_DATA("CAN_VIEW_AGENTS_DATA", 26, UserRole.SUPERVISOR),
	CAN_VIEW_STATIONS_DATA("CAN_VIEW_STATIONS_DATA", 27, UserRole.SUPERVISOR),
	CAN_VIEW_INTERNAL_MESSAGES_DATA("CAN_VIEW_INTERNAL_MESSAGES_DATA", 28, UserRole.SUPERVISOR),
	CAN_VIEW_CAMPAIGNS_DATA("CAN_VIEW_CAMPAIGNS_DATA", 29, UserRole.SUPERVISOR),
	CAN_ACCESS_DASHBOARD("CAN_ACCESS_DASHBOARD", 30, UserRole.SUPERVISOR),
	CAN_SILENT_MONITOR("CAN_SILENT_MONITOR", 31, UserRole.SUPERVISOR),
	/**
	 * Negative supervisor flag: skills data is visible while bit 48 of getVccFlags is clear.
	 */
	CAN_VIEW_SKILLS_DATA("CAN_VIEW_SKILLS_DATA", 48, true, UserRole.SUPERVISOR), // must be used with NOT operation
	CAN_VIEW_BILLING_INFO("CAN_VIEW_BILLING_INFO", 54, true, UserRole.SUPERVISOR), // must be used with NOT operation
	CAN_BARGE_IN_MONITOR("CAN_BARGE_IN_MONITOR", 56, UserRole.SUPERVISOR),
	CAN_WHISPER_MONITOR("CAN_WHISPER_MONITOR", 57, UserRole.SUPERVISOR), 
	CAN_MONITOR_IDLE_AGENTS("CAN_MONITOR_IDLE_AGENTS",173, UserRole.SUPERVISOR) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			// Requires the base silent-monitor grant (flag 31, index 0, bit 31) plus this entry's
			// own flag 173 (index 2, bit 45).
			return CAN_SILENT_MONITOR.isGranted(permission) && in(permission);
		}
	},
	CAN_SILENT_MONITOR_CHATS("CAN_SILENT_MONITOR_CHATS", 175, UserRole.SUPERVISOR), 
    CAN_VIEW_AGENT_GROUPS_DATA("CAN_VIEW_AGENT_GROUPS_DATA", 60, UserRole.SUPERVISOR),
	CAN_REVIEW_VOICE_RECORDINGS("CAN_REVIEW_VOICE_RECORDINGS", 61, UserRole.SUPERVISOR),
	CAN_EDIT_AGENT_SKILLS("CAN_EDIT_AGENT_SKILLS", 62, UserRole.SUPERVISOR),
	
	CAN_START_CAMPAIGNS("CAN_START_CAMPAIGNS", 138, UserRole.SUPERVISOR),
	CAN_STOP_CAMPAIGNS("CAN_STOP_CAMPAIGNS", 139, UserRole.SUPERVISOR),
	CAN_RESET_CAMPAIGNS("CAN_RESET_CAMPAIGNS", 140, UserRole.SUPERVISOR),
	CAN_RESET_DISPOSITIONS("CAN_RESET_DISPOSITIONS", 141, UserRole.SUPERVISOR),
	CAN_RESET_LIST_POSITION("CAN_RESET_LIST_POSITION", 142, UserRole.SUPERVISOR),
	CAN_RESET_ABANDON_CALL_RATE("CAN_RESET_ABANDON_CALL_RATE", 143, UserRole.SUPERVISOR),
	
	CAN_VIEW_TEXT_DATA("CAN_VIEW_TEXT_DATA", 145, UserRole.SUPERVISOR),
	/**
	 * Negative flag 127 maps to word index 1, bit 63, the top bit of getVccFlags2.
	 */
	CAN_CHANGE_DATA_FIELDS("CAN_CHANGE_DATA_FIELDS", 127, true, UserRole.SUPERVISOR),
	CAN_CHANGE_DISPLAY_LANGUAGE_IN_SUPERVISOR("CAN_CHANGE_DISPLAY_LANGUAGE_IN_SUPERVISOR", 171, UserRole.SUPERVISOR),
	
	CAN_VIEW_SOCOCARE_CHAT_METRICS("CAN_VIEW_SOCOCARE_CHAT_METRICS", UserRole.SUPERVISOR) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			// The first three Sococare metrics entries use extents bits 41, 42 and 43; none has a
			// VCC flag.
			return checkExtents(permission, 41);
		}
	},
	CAN_VIEW_SOCOCARE_EMAIL_METRICS("CAN_VIEW_SOCOCARE_EMAIL_METRICS", UserRole.SUPERVISOR) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			return checkExtents(permission, 42);
		}
	},
	CAN_VIEW_SOCOCARE_SOCIAL_METRICS("CAN_VIEW_SOCOCARE_SOCIAL_METRICS", UserRole.SUPERVISOR) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			return checkExtents(permission, 43);
		}
	},
	CAN_VIEW_SOCOCARE_CASE_METRICS("CAN_VIEW_SOCOCARE_CASE_METRICS", UserRole.SUPERVISOR) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			// Reads the record's isSalesForceGatewayEnabled field directly instead of through a
			// getter.
			return permission.isSalesForceGatewayEnabled;
		}
	},

	CAN_MANAGE_COMPLIANCE_DATA("CAN_MANAGE_COMPLIANCE_DATA", 178, UserRole.SUPERVISOR) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			Long flags = permission.getDomainFlags();
			// Needs domain flag bit 51 and this entry's VCC flag 178 (index 2, bit 50).
			return flags != null && FlagsUtil.isSet(flags, 51) && in(permission);
		}
	},

	/**
	 * Placed among supervisor entries but requires the agent role, so role-filtered lookups return
	 * it only when AGENT is in the role set.
	 */
	ENABLE_RESPONSIVE_DESIGN_UX("ENABLE_RESPONSIVE_DESIGN_UX",174, UserRole.AGENT),

	CAN_MONITOR_EMAILS("CAN_MONITOR_EMAILS", 179, UserRole.SUPERVISOR),

	CAN_TRANSFER_EMAILS("CAN_TRANSFER_EMAILS", 180, UserRole.SUPERVISOR),

	CAN_SEARCH_EMAILS("CAN_SEARCH_EMAILS", 182, UserRole.AGENT),
	CAN_SEARCH_EMAILS_ONLY_ASSIGNED_SKILLS("CAN_SEARCH_EMAILS_ONLY_ASSIGNED_SKILLS", 183, UserRole.AGENT),
	CAN_SEARCH_EMAILS_ONLY_ASSIGNED_TO_USER("CAN_SEARCH_EMAILS_ONLY_ASSIGNED_TO_USER", 184, UserRole.AGENT),
	CAN_LOCK_OPEN_INTERACTIONS_IN_SEARCH_RESULTS("CAN_LOCK_OPEN_INTERACTIONS_IN_SEARCH_RESULTS", 185, UserRole.AGENT),

	IS_MESSAGING_API_ENABLED("IS_MESSAGING_API_ENABLED", UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			return permission != null && permission.isMessagingApiEnabled();
		}
	},
	IS_CHAT_SMS_ENABLED("IS_CHAT_SMS_ENABLED", UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			return permission != null && permission.isChatSmsEnabled();
		}
	},
	IS_CHAT_SOCIAL_ENABLED("IS_CHAT_SOCIAL_ENABLED", UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			return permission != null && permission.isChatSocialEnabled();
		}
	},
	CAN_MANAGE_SMS_OPTIN("CAN_MANAGE_SMS_OPTIN", 178, UserRole.SUPERVISOR) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			// Shares VCC flag 178 with CAN_MANAGE_COMPLIANCE_DATA but needs chat SMS instead of
			// domain bit 51, so the two can differ for the same record.
			return permission != null && permission.isChatSmsEnabled() && in(permission);
		}
	},
	CAN_UNLOCK_EMAIL_INTERACTIONS_IN_AID_MODE("CAN_UNLOCK_EMAIL_INTERACTIONS_IN_AID_MODE", 193, UserRole.AGENT),
	CAN_SMS_OPT_IN_OUT("CAN_SMS_OPT_IN_OUT", 194, UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			// Grant needs both the chat SMS switch and VCC flag 194 (index 3, bit 2).
			return permission.isChatSmsEnabled() && in(permission);
		}
	},
	CAN_MAKE_REMINDER_CALLS("CAN_MAKE_REMINDER_CALLS", UserRole.AGENT) {
		@Override
		protected boolean isGranted(UserPermission permission) {
			// Delegates entirely to the record's reminder-call switch.
			return permission != null && permission.canMakeReminderCalls();
		}
	},
	/**
	 * Flag 195 maps to word index 3, bit 3, read from getVccFlags4.
	 */
	CAN_SEND_MSG_ATTACHMENTS("CAN_SEND_MSG_ATTACHMENTS", 195, UserRole.AGENT),
	;
	
	/**
	 * Value returned by getText; each constant passes a string equal to its own name.
	 */
	private final String text;
	/**
	 * Which VCC word holds the bit: 0 to 3, or -1 for entries built without a flag.
	 */
	private final int flagIdx;
	/**
	 * Bit position inside the selected 64-bit word (0 to 63), or -1 when there is no flag.
	 */
	private final int bit;
	/**
	 * When true, the base isGranted grants on a clear bit instead of a set one.
	 */
	private final boolean negativeFlag;
	private final UserRole requiredUserRole;

	/**
	 * For entries whose grant logic ignores the VCC words; every constant built this way overrides
	 * isGranted, because the base path would reach getVccFlags with index -1 and throw.
	 */
	PermissionEnum(final String text, final UserRole requiredUserRole) {
		this.text = text;
		this.flagIdx = -1;
		this.bit = -1;
		this.negativeFlag = false;
		this.requiredUserRole = requiredUserRole;
	}

	/**
	 * Delegates with negativeFlag false, so only the four-argument form can create a negative
	 * flag.
	 */
	PermissionEnum(final String text, final int flag, final UserRole requiredUserRole) {
		this(text, flag, false, requiredUserRole);
	}

	PermissionEnum(final String text, final int flag, final boolean negativeFlag, final UserRole requiredUserRole) {
		// Accepts flags 0 to 254; anything else throws while the enum constants are created, which
		// makes the whole enum fail to initialise.
		if (flag >= 0 && flag < 255) {
			this.text = text;
			// Example: flag 98 gives index 1 (98 / 64) and bit 34 (98 % 64), so the check reads
			// bit 34 of getVccFlags2.
			this.flagIdx = flag / 64;
			this.bit = flag % 64;
			this.negativeFlag = negativeFlag;
			this.requiredUserRole = requiredUserRole;
		} else {
			throw new F9RuntimeException("UnRecognized Flag Value : " + flag + " text: " + text);
		}
	}

	public String getText() {
		return text;
	}

	/**
	 * Returns the word index, not the flag number passed in: 2 for flag 150 and -1 for entries
	 * without a flag.
	 */
	public int getFlag() {
		return flagIdx;
	}

	/**
	 * Required user role to be applied permission, or null if required role is 'do not care'. 
	 */
	public UserRole getRequiredUserRole() {
		return requiredUserRole;
	}

	/**
	 * Default rule for flag-based entries; constant bodies that override it replace this logic
	 * entirely.
	 */
	protected boolean isGranted(final UserPermission permission) {
		if (negativeFlag) {
			return nonIn(permission);
		} else {
			return in(permission);
		}
	}

	/**
	 * Null permission or a null selected word means not granted; otherwise the result is
	 * FlagsUtil.isSet on this constant's bit.
	 */
	protected final boolean in(final UserPermission permission) {
		if (permission == null) {
			return false;
		}
		final Long vccFlags = getVccFlags(permission);
		return vccFlags != null && FlagsUtil.isSet(vccFlags, bit);
	}

	/**
	 * Despite the inversion, a null record or a null word still means not granted, so a negative
	 * flag is granted only when the word is present and the bit is clear.
	 */
	protected final boolean nonIn(final UserPermission permission) {
		if (permission == null) {
			return false;
		}
		final Long vccFlags = getVccFlags(permission);
		return vccFlags != null && FlagsUtil.isNotSet(vccFlags, bit);
	}

	/**
	 * Maps a word index to one of four getters; index -1 raises an AssertionError, an Error that
	 * exception handlers catching Exception will not catch. Indexes 4 and above yield null, which
	 * in and nonIn treat as not granted.
	 */
	private static Long getVccFlags(final UserPermission permission, final int flagIdx) {
		Long vccFlags;
		switch (flagIdx) {
			case -1:
				throw new AssertionError("Trying to receive VCC flag value with negative index.");
			case 0:
				vccFlags = permission.getVccFlags();
				break;
			case 1:
				vccFlags = permission.getVccFlags2();
				break;
			case 2:
				vccFlags = permission.getVccFlags3();
				break;
			case 3:
				vccFlags = permission.getVccFlags4();
				break;
			default:
				vccFlags = null;
		}
		return vccFlags;
	}

	/**
	 * Instance shortcut that uses this constant's own word index.
	 */
	private Long getVccFlags(final UserPermission permission) {
		return getVccFlags(permission, flagIdx);
	}

    /**
     * False when the record or its extents word is null; otherwise tests the given bit through
     * FlagsUtil.isSet.
     */
    private static boolean checkExtents(final UserPermission permission, final int extentsFlag) {
        return permission != null && permission.getExtentsFlags() != null && FlagsUtil.isSet(permission.getExtentsFlags(), extentsFlag);
    }

    /**
     * Ignores required roles and evaluates every constant, so overrides that read the record
     * without a null check also run here; Collectors.toSet gives no ordering.
     */
    public static Set<PermissionEnum> getPermissions(final UserPermission permission) {
        return Arrays.stream(PermissionEnum.values())
                     .filter(value -> value.isGranted(permission))
                     .collect(Collectors.toSet());
    }

	/**
	 * A null required role passes the filter; the && short-circuits, so isGranted is not called
	 * for constants rejected by role.
	 */
	public static Set<PermissionEnum> getPermissions(final UserPermission userPermission, final Collection<UserRole> roles) {
		return Arrays.stream(PermissionEnum.values())
				.filter(permission -> (permission.getRequiredUserRole() == null || roles.contains(permission.getRequiredUserRole()))
						&& permission.isGranted(userPermission))
				.collect(Collectors.toSet());
	}

	/**
	 * Symmetric: a constant is added whenever exactly one record grants it, and the EnumSet
	 * returns them in declaration order.
	 */
	public static Set<PermissionEnum> getDiff(final UserPermission one, final UserPermission another) {
		final EnumSet<PermissionEnum> set = EnumSet.noneOf(PermissionEnum.class);
		for (final PermissionEnum permissionEnum : PermissionEnum.values()) {
			if (permissionEnum.isGranted(one) != permissionEnum.isGranted(another)) {
				set.add(permissionEnum);
			}
		}
		return set;
	}
}
