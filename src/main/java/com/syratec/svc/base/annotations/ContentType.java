/*
 * Enumerates the MIME types a service method may produce or consume, and toString returns the MIME
 * string, so JSON prints as application/json.
 */
package com.syratec.svc.base.annotations;

public enum ContentType
{
   XML( "application/xml" ),
   JSON( "application/json" ),
   STREAM( "application/octet-stream" ),
   MULTIPART_FORM_DATA( "multipart/form-data" ),
   IMAGE_PNG( "image/png" ),
   HTML( "text/html" ),
   TEXT( "text/plain" );

   private final String	text;

   ContentType( String text )
   {
      this.text = text;
   }

   @Override
   public String toString()
   {
      return text;
   }
}
