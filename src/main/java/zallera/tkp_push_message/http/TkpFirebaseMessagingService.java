/*
 * Receives Firebase Cloud Messaging pushes and turns their data payloads into system notifications
 * for a logged-in user. onMessageReceived passes a non-empty data map to handleMessage.
 * handleMessage drops the push when there is no login session or when the matching issue is
 * already open; otherwise it sets the badge, holds a wake lock, registers the channels and calls
 * showNotification. showNotification builds a big-text notification, or a big-picture one after an
 * asynchronous image download, through makeNotification. It posts the result through
 * notifyWithGroup and reports receipt to the server through saveResultOfNotification. Payload
 * numbers are read by small parsers that return -1, or 0 for the badge, when a field is missing,
 * blank or not an integer.
 */
package zallera.tkp_push_message.http;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import zallera.tkp_push_message.Intro;
import zallera.tkp_push_message.R;
import zallera.tkp_push_message.util.JSONUtil;
import zallera.tkp_push_message.util.LogUtil;
import zallera.tkp_push_message.util.SharedPreferenceUtil;
import zallera.tkp_push_message.util.TKPUtil;

public class TkpFirebaseMessagingService extends FirebaseMessagingService {
	/** -------------------------------------- 클래스 전역변수 선언 -------------------------------------- **/
	private static final String		TAG									=	"TFMS";
	/** ------------------------------------------------------------------------------------------------ **/


	/** -------------------------------------- 클래스 기본 생성자 및 이벤트 -------------------------------------- **/
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		Map<String, String>		dataMap								=	remoteMessage.getData();
		Log.i(this.getClass().toString(), ">>> message received");

		// A push whose data map is non-empty is handled here whether or not it also carries a
		// notification block.
		if (remoteMessage.getData().size() > 0) {
			Log.d(TAG, "Message data payload: " + remoteMessage.getData());
			handleMessage(dataMap);
		}
		else if (remoteMessage.getNotification() != null) {
			// 수신한 FCM 메시지에서 Title(제목) 및 Body(내용) 데이터 추출
			String				title								=	remoteMessage.getNotification().getTitle();
			String				body								=	remoteMessage.getNotification().getBody();
		}
	}
	/** -------------------------------------------------------------------------------------------------------- **/


	private void setNotificationChannel()
	{
		// Channels exist only from API 26 on; NotificationCompat ignores the builder's channel id
		// on older versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			// 안드로이드 버전이 8.0(Oreo) 미만인 경우 Notification Channel 을 만들지 않음
			return;
		}


		// Notification Channel 을 등록하기 위해 NM(Notification Manager) 생성
		NotificationManager		notif								=	(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


		// 알림 채널 생성
		NotificationChannel		notifMsg							=	new NotificationChannel("zallera.tkp_push_message.notification.message", "Message Channel", NotificationManager.IMPORTANCE_HIGH);
		// Both ids must stay identical to the strings returned by getChannelId, or notifications
		// are posted to a channel that was never registered.
		NotificationChannel		notifTalk							=	new NotificationChannel("zallera.tkp_push_message.notification.talk", "Issue Talk Channel", NotificationManager.IMPORTANCE_HIGH);
		// 알림 채널 설명
		notifMsg.setDescription("태경 이슈트래커 메시지 알림 채널");
		notifTalk.setDescription("태경 이슈트래커 대화방 알림 채널");


		// Notification Channel 등록
		notif.createNotificationChannel(notifMsg);
		// This runs for every notification; registering an id that already exists updates its name
		// and description instead of adding a second channel.
		notif.createNotificationChannel(notifTalk);
	}


	private void handleMessage(Map<String, String> data)
	{
		final Context			context								=	getApplicationContext();

		if(!TKPUtil.getIsLogin(context))
		{
			// 로그인 세션이 없을 시 알림을 표시하지 않음
			return;
		}

		// The stored value is compared with the payload's issue_id. Example: a stored 12 and
		// issue_id "12" return before the badge or notification is touched.
		int						issueId								=	SharedPreferenceUtil.getInt(context, "issueId", -1);
		int						msgIssueId							=	getIssueIdFromData(data);

		// This check keeps a payload without issue_id (-1) from matching a stored default of -1.
		if(msgIssueId != -1)
		{
			if(issueId == msgIssueId)
			{
				// 대화방 화면일 경우
				// 메시지가 실제 대화목록에 추가되므로 getListTalk 가 실행되어 메시지를 읽음 처리할 예정
				// 별도의 FCM 처리 필요 없음
				return;
			}
		}

		// 뱃지 설정
		int						badgeCount							=	getBadgeCountFromData(data);
		// The badge count comes straight from the payload and becomes 0 when badge is missing or
		// non-numeric.
		TKPUtil.setBadge(context, badgeCount);

		// WakeLock 실행
		TKPUtil.runInWakeLock(context);

		// 알림 채널 등록 (Oreo 미만 버전은 return)
		setNotificationChannel();

		// 알림 표시
		showNotification(context, data);
	}

	protected void showNotification(Context context, Map<String, String> data)
	{
		try
		{
			String					msg								=	data.get("msg");
			String					imageUrl						=	data.get("image_url");
			// talkId is also the notification id. Every push without a talk room (-1) therefore
			// shares one id and replaces the previous one, while talk pushes replace only the
			// earlier notification of the same room.
			int						talkId							=	getTalkIdFromData(data);

			if(imageUrl != null && !imageUrl.equals(""))
			{
				// 이미지를 내려받아 그림 알림으로 표시
				ImageDownLoader		loader							=	new ImageDownLoader(context, new JSONArray().put(imageUrl));
				// The callbacks run after the download ends, so the notification can appear after
				// the receipt report below has been sent.
				loader.setOnImageDownLoaderListener(new ImageDownLoader.OnImageDownLoaderListener()
				{
					@Override
					public void onError(int err_code, String err_msg)
					{
						// A failed download falls back to the same big-text layout used for pushes
						// without an image.
						NotificationCompat.BigTextStyle	style		=	new NotificationCompat.BigTextStyle();
														style.setBigContentTitle(data.get("title"));
														style.bigText(msg);

						Notification	notif								=	makeNotification(context, data, style);

						// 그룹화하여 알림 표시
						notifyWithGroup(context, notif, talkId);
					}

					@Override
					public void onResult(ArrayList<String> strEncodeImages)
					{
						// The loader calls onResult after onError too; a failed download was already shown by onError.
						if (strEncodeImages.isEmpty()) return;

						NotificationCompat.BigPictureStyle	style	=	new NotificationCompat.BigPictureStyle();
															style.setBigContentTitle(data.get("title"));

						// The loader returns Base64 text; only the first image is decoded into the
						// bitmap, and msg becomes the summary line under it.
						byte[]			byteFromBase64				=	Base64.decode(strEncodeImages.get(0), Base64.DEFAULT);
															style.bigPicture(BitmapFactory.decodeByteArray(byteFromBase64, 0, byteFromBase64.length));
															style.setSummaryText(msg);

						Notification	notif								=	makeNotification(context, data, style);

						int talkIdData = getTalkIdFromData(data);

						// 그룹화하여 알림 표시
						notifyWithGroup(context, notif, talkIdData);
					}
				});
				// execute only starts the download and returns, so the code after the if/else runs
				// at once.
				loader.execute();
			}
			else
			{
				NotificationCompat.BigTextStyle	style				=	new NotificationCompat.BigTextStyle();
												style.setBigContentTitle(data.get("title"));
												style.bigText(msg);

				// 그룹화하여 알림 표시
				notifyWithGroup(context, makeNotification(context, data, style), talkId);
			}

			// 수신 처리 결과 전송
			saveResultOfNotification(data);
		}
		catch(Exception e)
		{
			// Any exception from reading, building or posting is only printed, so a malformed
			// payload loses its notification without stopping the service.
			e.printStackTrace();
		}
	}

	private Notification makeNotification(Context context, Map<String, String> data, NotificationCompat.Style style)
	{
		String					msg									=	data.get("msg");
		String					channelId							=	getChannelId(data);
		// The channel id picks the message or talk channel registered in setNotificationChannel.
		NotificationCompat.Builder	builder								=	new NotificationCompat.Builder(context, channelId);
		// 실제 메시지가 표시되는 PendingIntent 생성
		PendingIntent			pendingIntent						=	getPendingIntent(data, context);

		// setGroup uses the channel id, so message and talk notifications stack in two separate
		// groups.
		builder.setSmallIcon(R.mipmap.applogo)
			   .setContentTitle(data.get("title"))
			   .setContentText(msg)
			   .setDefaults(Notification.DEFAULT_VIBRATE)
			   .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			   .setGroup(getChannelId(data))
			   .setContentIntent(pendingIntent)
			   .setStyle(style)
			   .setAutoCancel(true);

		return builder.build();
	}

	/**
	 * Example: a missing sno with tid "7" gives talkId 7 and the talk channel, while sno "15"
	 * gives -1 and the message channel.
	 */
	private String getChannelId(Map<String, String> data)
	{
		String					channelId							=	"zallera.tkp_push_message.notification.message";
		int						talkId								=	getTalkIdFromData(data);

		if(talkId != -1)
		{
			// 이슈 대화방의 알림인 경우
			channelId												=	"zallera.tkp_push_message.notification.talk";
		}

		return channelId;
	}

	private PendingIntent getPendingIntent(Map<String, String> data, Context context)
	{
		int						sno									=	getSeqFromData(data);
		int						issueId								=	getIssueIdFromData(data);
		Intent					intent								=	new Intent(context, Intro.class);
								intent.putExtra("seq", sno);
								intent.putExtra("issue_id", issueId);
								intent.putExtra("type", data.get("type"));
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// issueId is the request code, so each issue has its own PendingIntent.
		// FLAG_UPDATE_CURRENT overwrites an earlier intent for the same issue with this payload's
		// seq and type.
		return PendingIntent.getActivity(context, issueId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private int getSeqFromData(Map<String, String> data)
	{
		String					msgSeq								=	data.get("sno");

		if(msgSeq == null || msgSeq.trim().equals(""))
		{
			// 수신한 시퀀스가 없는 경우
			return -1;
		}

		try
		{
			return Integer.parseInt(msgSeq);
		}
		catch(Exception e)
		{
			return -1;
		}
	}

	private int getIssueIdFromData(Map<String, String> data)
	{
		String					msgIssueId							=	data.get("issue_id");

		if(msgIssueId == null || msgIssueId.trim().equals(""))
		{
			// 수신한 이슈 ID가 없는 경우
			return -1;
		}

		try
		{
			return Integer.parseInt(msgIssueId);
		}
		catch(Exception e)
		{
			return -1;
		}
	}

	/**
	 * A talk room id is read only when sno is missing or not an integer. A push with a sequence
	 * number, including 0, returns -1 even if tid is present.
	 */
	private int getTalkIdFromData(Map<String, String> data)
	{
		String					talkId								=	"";
		int						seq									=	getSeqFromData(data);

		if(seq < 0)
		{
			// 이슈 대화방의 메시지인 경우
			talkId												=	data.get("tid");
		}
		else
		{
			return -1;
		}

		if(talkId == null || talkId.trim().equals(""))
		{
			// 수신한 대화방 ID가 없는 경우
			return -1;
		}

		try
		{
			return Integer.parseInt(talkId);
		}
		catch(Exception e)
		{
			return -1;
		}
	}

	private int getSNOFromData(Map<String, String> data)
	{
		String					seq									=	data.get("sno");

		if(seq == null || seq.trim().equals(""))
		{
			// 수신한 시퀀스가 없는 경우
			return -1;
		}

		try
		{
			return Integer.parseInt(seq);
		}
		catch(Exception e)
		{
			return -1;
		}
	}

	private int getBadgeCountFromData(Map<String, String> data)
	{
		String					msgBadgeCount						=	data.get("badge");

		if(msgBadgeCount == null || msgBadgeCount.trim().equals(""))
		{
			// 수신한 뱃지 수가 없는 경우
			return 0;
		}

		try
		{
			return Integer.parseInt(msgBadgeCount);
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	private void saveResultOfNotification(Map<String, String> data)
	{
		final Context			context								=	getApplicationContext();
		int						seq									=	getSNOFromData(data);

		// Only positive sequence numbers are reported; a missing or unparseable sno gives -1 and
		// sends nothing.
		if(seq > 0)
		{
			/** ------------------------- 수신처리결과 전송 ------------------------- **/
			JSONObject		jsonParams									=	new JSONObject();
							JSONUtil.put(jsonParams, "mode", "MsgRcvSuccess");
							JSONUtil.put(jsonParams, "service", "zallera.tkp_push_message");
							// The phone number serves as the user key in the receipt request.
							JSONUtil.put(jsonParams, "userkey", TKPUtil.getPhoneNumber(context));
							JSONUtil.put(jsonParams, "seq", seq);

			HttpPostCommAsyncTask	task								=	new HttpPostCommAsyncTask(context, jsonParams);
			task.setOnHttpPostCommAsyncTaskListener(new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener()
			{
				@Override
				public void onError(int err_code, String err_msg)
				{
					LogUtil.LogE(context, "err_code : " + err_code + ", err_msg : " + err_msg);
				}

				@Override
				public void onResult(String result)
				{
					LogUtil.LogD(context, "푸시 도착 확인이 완료되었습니다.");
				}
			});
			// The request runs asynchronously, and both outcomes are only logged, so a failed
			// report leaves the notification in place.
			task.execute();
			/** ------------------------ 수신처리결과 전송 끝 ------------------------ **/
		}
	}


	/**
	 * Posting with an id that is already showing replaces that notification instead of adding
	 * another.
	 */
	private void notifyWithGroup(Context context, Notification notif, int notificationId)
	{
		try
		{
			// 그룹화하여 알림 표시
			NotificationManagerCompat.from(context).notify(notificationId, notif);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
