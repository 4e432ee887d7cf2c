/*
 * Attendee holder whose only constructor is protected and passes null to JioTransferObject.
 */
package com.zenlerio.jio.jiocore.objects;

public class JioCalendarAttendeeObject extends JioTransferObject
{

  protected JioCalendarAttendeeObject()
  {
    super(null);
  }
}
