// Stand-in for the Twilio Client library: only the members this project calls (the type, as a
// parameter of DeviceListener.onPresenceChanged; no presence events are sent).
package com.twilio.client;

public class PresenceEvent {
}
