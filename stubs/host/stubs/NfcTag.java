// Host stand-in: plays a Canon camera's NFC tag under Robolectric. The tag holds a canon-a01 URI (the camera's
// MAC address as _id, its network's _ssid and _nkey); the phone that pairs writes its reply to it, which the
// camera then reads. tap() delivers the tag to the running app as its NFC foreground dispatch would; the shadow
// below stands in for the tag's NDEF connection and keeps the written message (listed in robolectric.properties).
package stubs;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

public final class NfcTag {
	private static final Map<Tag, NdefMessage> written = new ConcurrentHashMap<Tag, NdefMessage>();

	/** A tap of a tag that holds this URI on the running app; returns the tag */
	public static Tag tap(AppHost host, String uri) {
		Bundle ndef = new Bundle();
		ndef.putInt(android.nfc.tech.Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
		ndef.putInt(android.nfc.tech.Ndef.EXTRA_NDEF_CARDSTATE, android.nfc.tech.Ndef.NDEF_MODE_READ_WRITE);
		ndef.putInt(android.nfc.tech.Ndef.EXTRA_NDEF_TYPE, android.nfc.tech.Ndef.TYPE_2);
		Tag tag = Tag.createMockTag(new byte[] { 4, 1, 2, 3, 4, 5, 6 }, new int[] { TagTechnology.NDEF }, new Bundle[] { ndef }, 0);
		Intent intent = new Intent(host.app.getPackageName() + ".NFC").setData(Uri.parse(uri)).putExtra(NfcAdapter.EXTRA_TAG, tag);
		host.guard(() -> host.activityController.newIntent(intent));
		return tag;
	}

	/** A tap that the camera answers: once the phone has written its reply, the camera pairs with the phone it names */
	public static Uri tap(AppHost host, String uri, WifiCamera camera) {
		Uri reply = reply(tap(host, uri));
		if ((camera != null) && (reply != null) && (reply.getQueryParameter("_id") != null)) {
			camera.service = WifiCamera.SMARTPHONE;
			camera.targetId = reply.getQueryParameter("_id");
		}
		return reply;
	}

	/** The URI that the phone wrote to the tag, or null */
	public static Uri reply(Tag tag) {
		NdefMessage m = written.get(tag);
		return (m == null) ? null : m.getRecords()[0].toUri();
	}

	/** The tag's NDEF connection (connect and close are Robolectric's): it keeps what the phone writes */
	@Implements(android.nfc.tech.Ndef.class)
	public static class Ndef extends ShadowBasicTagTechnology {
		@RealObject android.nfc.tech.Ndef real;

		@Implementation
		protected void writeNdefMessage(NdefMessage message) {
			written.put(real.getTag(), message);
		}
	}
}
