/*
 * Enumerates the media channels, each paired with a display caption and the permission that
 * enables it, and splits them into two fixed groups: voice channels and all the rest.
 */
package com.syratec.svc.agent.info;

import com.syratec.core.security.data.PermissionEnum;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public enum ChannelType
{
   CALL( "CALL", PermissionEnum.IS_VOICE_MEDIA_ENABLED ),
   VOICE_MAIL( "VOICE_MAIL", PermissionEnum.CAN_PROCESS_SKILL_VOICEMAIL ),
   EMAIL( "EMAIL", PermissionEnum.IS_EMAIL_MEDIA_ENABLED ),
   CHAT( "CHAT", PermissionEnum.IS_CHAT_MEDIA_ENABLED ),
   SOCIAL( "SOCIAL", PermissionEnum.IS_SOCIAL_MEDIA_ENABLED ),
   /**
    * TEXT carries no permission, so getPermission returns null for it and callers must handle
    * that.
    */
   TEXT( "TEXT", null ),
   CASE( "CASE", PermissionEnum.IS_CASE_MEDIA_ENABLED ),
   VIDEO( "VIDEO", PermissionEnum.IS_VIDEO_MEDIA_ENABLED );

   final String       caption;
   final PermissionEnum permission;

   public static final Set< ChannelType > VCC_CHANNELS;
   public static final Set< ChannelType > TEXT_CHANNELS;

   ChannelType( String caption, PermissionEnum permission )
   {
      this.caption = caption;
      this.permission = permission;
   }

   public PermissionEnum getPermission()
   {
      return permission;
   }

   public String getCaption()
   {
      return caption;
   }

   // fill VCC and Text channel lists
   static
   {
      VCC_CHANNELS = Collections.unmodifiableSet( new HashSet<>( Arrays.asList( CALL, VOICE_MAIL ) ) );
      // Sets.difference returns an unmodifiable view, so TEXT_CHANNELS holds the six channels
      // other than CALL and VOICE_MAIL.
      TEXT_CHANNELS = Sets.difference( EnumSet.allOf( ChannelType.class ), VCC_CHANNELS );
   }
}
