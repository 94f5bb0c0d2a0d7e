/*
 * Drives one kind of network camera through the shared XmSDK instance, putting its login, channel
 * discovery, stream description, presets, tours and pan/tilt calls behind the ProtocolOps
 * interface. parseProfile must succeed first: it logs in and records the camera's address and
 * channel in fields, and every later preset, tour and move call reads those fields. Device
 * settings are read as JSON config blocks, and tour edits are sent as JSON commands. Any exception
 * is logged and turned into false, an empty list or an untouched default.
 */
package com.elsarel.streamshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.elsarel.streamshow.xm.OPPTZControl;
import com.elsarel.streamshow.xm.SDK_ChannelNameConfigAll;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;

public class XmEye extends ProtocolOps {

	private final Context mContext;
	private final XmSDK xmSDK;
	/**
	 * Address in ip:port form. It is set by a successful login or parseProfile and is then the
	 * target of every device call in this class.
	 */
	private String     ip;
	/**
	 * Channel chosen by parseProfile, or -1 when the device reports a single channel. It stays 0
	 * until parseProfile succeeds.
	 */
	private int        channel;

	public XmEye( final Context context) {
		super();
		mContext = context;
		xmSDK = XmSDK.getInstance();
	}

	@Override
	String reboot() {
		// The empty string marks success and null marks failure.
		return xmSDK.reboot(ip) ? "" : null;
	}

	@Override
	List<Camera> discovery() {
		return xmSDK.discovery();
	}

	boolean login(Camera cam) {
		final boolean result = xmSDK.login(AppHelper.getIpPortFromUrl(cam.xaddrs), cam.username, cam.password);
		if (result) {
			// Only a successful login replaces the stored address, so a failed login keeps calls
			// aimed at the previous camera.
			ip = AppHelper.getIpPortFromUrl(cam.xaddrs);
		}
		return result;
	}

	void logout(Camera cam) {
		xmSDK.logout(AppHelper.getIpPortFromUrl(cam.xaddrs));
	}

	@Override
	boolean parseProfile(Camera cam) {
		final String newIp = AppHelper.getIpPortFromUrl(cam.xaddrs);
		if (login( cam)) {
			try {
				final SDK_ChannelNameConfigAll names = xmSDK.getChannelName(newIp);
				if (names == null) throw new CancellationException("Invalid response");

				// The channel number is whatever follows the last "/:" in xaddrs, so "…/:2" gives
				// 2. If "/:" is absent, lastIndexOf gives -1 and parsing starts at index 1, which
				// normally throws and makes the method return false.
				int newChannel = Integer.parseInt(cam.xaddrs.substring(cam.xaddrs.lastIndexOf("/:") + 2));
				// With one channel the config calls get -1 instead of a channel number.
				if (names.nChnCount == 1) newChannel = -1;

				final boolean[] flags = hasPtzAndTour(newIp, newChannel);
				if (flags[0]) {
					cam.hasPtz = true;
					// This limit of 50 matches the Id cutoff that getPresets and getPresetTours
					// apply.
					cam.maxPresets = 50;
					cam.maxTours = flags[1] ? 1 : 0;
				}

				// A single space is the fallback when neither config block supplies a description.
				cam.highUrl = " ";
				cam.lowUrl = " ";
				String result = xmSDK.getConfigJson(newIp, "Simplify.Encode", newChannel);
				final JSONObject jsonRoot = new JSONObject(result);

				if (jsonRoot.has("Simplify.Encode")) {
					final JSONObject jsonData = jsonRoot.getJSONArray("Simplify.Encode").getJSONObject(0);

					if (jsonData.getJSONObject("ExtraFormat").getBoolean("VideoEnable")) {
						final JSONObject jsonVideo = jsonData.getJSONObject("ExtraFormat").getJSONObject("Video");
						cam.lowUrl = String.format(Locale.getDefault(), mContext.getString(R.string.native_stream_info),
								jsonVideo.getString("Resolution"), jsonVideo.getString("Compression"),
								jsonVideo.getInt("FPS"));
					}

					if (jsonData.getJSONObject("MainFormat").getBoolean("VideoEnable")) {
						final JSONObject jsonVideo = jsonData.getJSONObject("MainFormat").getJSONObject("Video");
						cam.highUrl = String.format(Locale.getDefault(), mContext.getString(R.string.native_stream_info),
								jsonVideo.getString("Resolution"), jsonVideo.getString("Compression"),
								jsonVideo.getInt("FPS"));
					}
				} else {
					// When the device has no encode block, both URLs are filled from the channel's
					// title and serial number instead. Here a channel of -1 reads entry 0.
					result = xmSDK.getConfigJson(newIp, "AVEnc.VideoWidget", -1);

					final JSONObject jsonRoot2 = new JSONObject(result);
					if (jsonRoot2.has("AVEnc.VideoWidget")) {
						final JSONArray jsonData2 = jsonRoot2.getJSONArray("AVEnc.VideoWidget");
						final int index = Math.max(newChannel, 0);
						if (jsonData2.length() > index) {
							String title = "";
							String sn = "";

							final JSONObject json = jsonData2.getJSONObject(index);
							if (json.has("ChannelTitle")) {
								if (json.getJSONObject("ChannelTitle").has("Name")) {
									title = json.getJSONObject("ChannelTitle").getString("Name");
								}
								if (json.getJSONObject("ChannelTitle").has("SerialNo")) {
									sn = json.getJSONObject("ChannelTitle").getString("SerialNo");
								}
							}
							cam.lowUrl = cam.highUrl = String.format(Locale.getDefault(),
									mContext.getString(R.string.channel_title), title, sn);
						}
					}
				}

				// The fields change only after every step above has succeeded, so a failure part
				// way keeps the earlier channel. The address may already have changed through
				// login.
				ip = newIp;
				channel = newChannel;

				return true;
			} catch (Exception e) {
				Log.e("streamshow ==>", "parseProfile: " + e);
			}
		}

		return false;
	}

	/**
	 * Returns two flags: whether PTZ is usable and whether tours are supported. Both stay false if
	 * OtherFunction is missing or anything throws.
	 */
	private boolean[] hasPtzAndTour(final String newIp, final int channel) {
		boolean[] result = new boolean[] { false, false };

		try {
			final String ret = xmSDK.getConfigJson(newIp, "SystemFunction", channel);

			final JSONObject jsonRoot = new JSONObject(ret);
			final JSONObject jsonData = jsonRoot.getJSONObject("SystemFunction");
			if (jsonData.has("OtherFunction")) {
				final JSONObject jsonProp = jsonData.getJSONObject("OtherFunction");
				final boolean ptzDirectionCtrl = jsonProp.has("SupportPTZDirectionControl")
						? jsonProp.getBoolean("SupportPTZDirectionControl") : false;
				final boolean ptzTour = jsonProp.has("SupportPTZTour") ? jsonProp.getBoolean("SupportPTZTour") : false;

				// Tour support alone is enough to count as PTZ, whatever the direction-control
				// flag says.
				result[0] = ptzTour ? true : ptzDirectionCtrl;
				result[1] = ptzTour;
			}

		} catch (Exception e) {
			Log.e("streamshow ==>", "hasPtzAndTour: " + e);
		}
		return result;
	}

	@Override
	boolean createPresetTour(final String createTourName) {
		try {
			final JSONObject json = new JSONObject();
			// The tour number is the parsed name, so a non-numeric name throws and returns false.
			json.put("Tour", Integer.parseInt(createTourName));
			json.put("Preset", 255);
			json.put("Step", 3);

			final JSONObject addTour = new JSONObject();
			addTour.put("Command", "AddTour");
			addTour.put("Parameter", json);

			// The result of this AddTour is ignored. The method returns the result of the
			// DeleteTour below, which removes preset 255 from the same tour again.
			xmSDK.execGeneralCmd(ip, 1400, "OPPTZControl", addTour);

			final JSONObject deleteTour = new JSONObject();
			deleteTour.put("Command", "DeleteTour");
			deleteTour.put("Parameter", json);

			return xmSDK.execGeneralCmd(ip, 1400, "OPPTZControl", deleteTour);
		} catch (Exception e) {
			Log.e("streamshow ==>", "createPresetTour: " + e);
		}

		return false;
	}

	@Override
	boolean removePresetTour(CameraTour tour) {
		try {
			final JSONObject json = new JSONObject();
			json.put("Tour", Integer.parseInt(tour.token));

			final JSONObject deleteTour = new JSONObject();
			deleteTour.put("Command", "ClearTour");
			deleteTour.put("Parameter", json);

			return xmSDK.execGeneralCmd(ip, 1400, "OPPTZControl", deleteTour);
		} catch (Exception e) {
			Log.e("streamshow ==>", "removePresetTour: " + e);
		}

		return false;
	}

	@Override
	boolean operatePresetTour(String tourToken, boolean start, String times) {
		try {
			final JSONObject json = new JSONObject();
			json.put("Tour", Integer.parseInt(tourToken));
			// A null repeat count is sent as -1.
			json.put("TourTimes", Integer.parseInt(times != null ? times : "-1"));

			final JSONObject tour = new JSONObject();
			tour.put("Command", start ? "StartTour" : "StopTour");
			tour.put("Parameter", json);

			return xmSDK.execGeneralCmd(ip, 1400, "OPPTZControl", tour);
		} catch (Exception e) {
			Log.e("streamshow ==>", "operatePresetTour: " + e);
		}

		return false;
	}

	@Override
	boolean modifyPresetTour(CameraTour tour, CameraTourSpot[] spots) {
		try {
			JSONObject json = new JSONObject();
			json.put("Tour", Integer.parseInt(tour.token));

			final JSONObject deleteTour = new JSONObject();
			deleteTour.put("Command", "ClearTour");
			deleteTour.put("Parameter", json);

			// Clears the whole tour, then adds the spots back one by one in array order. Results
			// of the individual commands are not checked, so the method returns true unless
			// something throws. A throw in the middle leaves only the spots added up to that
			// point.
			xmSDK.execGeneralCmd(ip, 1400, "OPPTZControl", deleteTour);

			for (CameraTourSpot spot: spots) {
				json = new JSONObject();
				json.put("Tour", Integer.parseInt(tour.token));
				json.put("Preset", Integer.parseInt(spot.token));
				// A null or empty stay time becomes a step of 5.
				json.put("Step", Integer.parseInt(spot.stayTime != null && !spot.stayTime.isEmpty() ? spot.stayTime : "5"));

				final JSONObject adjustTour = new JSONObject();
				adjustTour.put("Command", "AddTour");
				adjustTour.put("Parameter", json);

				xmSDK.execGeneralCmd(ip, 1400, "OPPTZControl", adjustTour);
			}

			return true;
		} catch (Exception e) {
			Log.e("streamshow ==>", "modifyPresetTour: " + e);
		}

		return false;
	}

	@Override
	List<CameraTour> getPresetTours(Camera cam) {
		List<CameraTour> result = new ArrayList<>();
		try {
			final String ret = xmSDK.getConfigJson(ip, "Uart.PTZTour", channel);

			final JSONObject jsonRoot = new JSONObject(ret);
			if (jsonRoot.has("Uart.PTZTour")) {
				// Tours come from the first element of the outer array. Entries without an Id are
				// skipped.
				final JSONArray jsonData = jsonRoot.getJSONArray("Uart.PTZTour").getJSONArray(0);
				for (int i = 0; i < jsonData.length(); ++i) {
					final JSONObject jsonProp = jsonData.getJSONObject(i);
					if (jsonProp.has("Id")) {
						final String tkn = String.valueOf(jsonProp.getInt("Id"));
						final String name = jsonProp.has("Name") ? jsonProp.getString("Name") : "";
						final CameraTour tour = new CameraTour(tkn, name);
						result.add(tour);

						final List<CameraTourSpot> spots = new ArrayList<>();
						if (jsonProp.has("Tour")) {
							final JSONArray jsonSpots = jsonProp.getJSONArray("Tour");
							for (int j = 0; j < jsonSpots.length(); ++j) {
								final JSONObject jsonSpot = jsonSpots.getJSONObject(j);
								if (jsonSpot.has("Id")) {
									final String spotTkn = jsonSpot.getString("Id");
									// Spots whose Id is above 50 are left out of the tour, so a
									// tour's spotArray can be shorter than its list on the device.
									if (Integer.parseInt(spotTkn) <= 50) {
										final String spotTime = jsonSpot.has("Time") ? jsonSpot.getString("Time") : "";
										spots.add(new CameraTourSpot(spotTkn, spotTime));
									}
								}
							}
						}
						tour.spotArray = new CameraTourSpot[spots.size()];
						spots.toArray(tour.spotArray);
					}
				}
			}
		} catch (Exception e) {
			Log.e("streamshow ==>", "getPresetTours: " + e);
		}
		return result;
	}

	@Override
	CameraTourOptions getPresetTourOptions() {
		CameraTourOptions result = new CameraTourOptions();
		// Fixed ranges that are not read from the device: stay time from 1 to 300 and repeat count
		// from 0 to 1.
		result.stayTimeMin = "1";
		result.stayTimeMax = "300";
		result.recurringTimeMin = "0";
		result.recurringTimeMax = "1";
		return result;
	}

	@Override
	boolean setPreset(CameraPreset preset) {
		// The preset number is the parsed token, so a non-numeric token throws out of this method
		// rather than returning false.
		final OPPTZControl ptz = new OPPTZControl("SetPreset", 0, Integer.parseInt(preset.token), preset.name);
		return xmSDK.requestDeviceCmdGeneral(ip, ptz);
	}

	@Override
	boolean setPresetName(CameraPreset preset) {
		final OPPTZControl ptz = new OPPTZControl("SetPresetName", 0, Integer.parseInt(preset.token), preset.name);
		return xmSDK.requestDeviceCmdGeneral(ip, ptz);
	}

	@Override
	List<CameraPreset> getPresets(Camera cam) {
		List<CameraPreset> result = new ArrayList<>();
		try {
			final String ret = xmSDK.getConfigJson(ip, "Uart.PTZPreset", channel);

			final JSONObject jsonRoot = new JSONObject(ret);
			if (jsonRoot.has("Uart.PTZPreset")) {
				final JSONArray jsonData = jsonRoot.getJSONArray("Uart.PTZPreset").getJSONArray(0);
				for (int i = 0; i < jsonData.length(); ++i) {
					final JSONObject jsonProp = jsonData.getJSONObject(i);
					if (jsonProp.has("Id")) {
						final String tkn = String.valueOf(jsonProp.getInt("Id"));
						// Ids above 50 are dropped, in line with maxPresets.
						if (Integer.parseInt(tkn) <= 50) {
							final String name = jsonProp.has("PresetName") ? jsonProp.getString("PresetName") : "";
							result.add(new CameraPreset(tkn, name));
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("streamshow ==>", "getPresets: " + e);
		}
		return result;
	}

	@Override
	boolean removePreset(CameraPreset preset) {
		// Before the preset is cleared, it is removed from every tour that contains it. The first
		// failed removal returns false, and the preset itself is then left in place.
		List<CameraTour> tours = getPresetTours(null);
		if (tours != null) {
			for (CameraTour tour: tours) {
				if (tour.spotArray == null) continue;

				for (CameraTourSpot spot: tour.spotArray) {
					if (spot.token.equals(preset.token)) {
						if (!deletePresetTour(tour.token, spot.token)) return false;
						// Only the first matching spot in each tour is deleted, so a preset listed
						// twice in one tour sends a single DeleteTour.
						break;
					}
				}
			}
		}

		final OPPTZControl ptz = new OPPTZControl("ClearPreset", 0, Integer.parseInt(preset.token), preset.name);
		return xmSDK.requestDeviceCmdGeneral(ip, ptz);
	}

	private boolean deletePresetTour(String tour, String preset) {
		try {
			final JSONObject json = new JSONObject();
			json.put("Tour", Integer.parseInt(tour));
			json.put("Preset", Integer.parseInt(preset));

			final JSONObject deleteTour = new JSONObject();
			deleteTour.put("Command", "DeleteTour");
			deleteTour.put("Parameter", json);

			return xmSDK.execGeneralCmd(ip, 1400, "OPPTZControl", deleteTour);
		} catch (Exception e) {
			Log.e("streamshow ==>", "deletePresetTour: " + e);
		}

		return false;
	}

	@Override
	boolean continuousMove(float panX, float tiltY, float zoomZ) {
		// Pan and tilt signs pick one mode code, and their size is ignored. For example, panX -0.5
		// with tiltY 0.3 gives 4, panX 0 with tiltY -1 gives 1, and all zeros give 0.
		int mode = 0;
		if (panX != 0) {
			if (tiltY == 0) mode = panX < 0 ? 2 : 3;
			else if (tiltY < 0) mode = panX < 0 ? 5 : 7;
			else mode = panX < 0 ? 4 : 6;
		} else if (tiltY != 0) {
			mode = tiltY < 0 ? 1 : 0;
		}
		// The zoom value is truncated to an int, so 0.9 is sent as 0.
		return xmSDK.requestDevicePTZControl(ip, mode, false, (int)zoomZ, 0);
	}

	@Override
	void moveStop() {
		// Sends mode 0 with the stop flag set, and the boolean result is discarded.
		xmSDK.requestDevicePTZControl(ip, 0, true, 0, 0);
	}

	@Override
	boolean gotoPreset(CameraPreset preset) {
		final OPPTZControl ptz = new OPPTZControl("GotoPreset", 0, Integer.parseInt(preset.token), preset.name);
		return xmSDK.requestDeviceCmdGeneral(ip, ptz);
	}

	@Override
	Bitmap snapshot() {
		// No image is returned for this protocol.
		return null;
	}

	@Override
	void release() {
	}
}
