/*
 * Contract for a conversation view: supplies its rendering surface and receives media readiness,
 * frame sizes, lifecycle calls and status text.
 */
package tv.elrarex.bojo;

import android.view.SurfaceView;

public interface IConversationUI {

	public SurfaceView GetWindow();
	public void Ready(boolean bLocalAudio, boolean bLocalVideo, boolean bRemoteAudio, boolean bRemoteVideo );
	public void Stop();
	public void Release();

	public void OnLocalFrameSize(int width, int height);
	public void OnRemoteFrameSize(int width, int height);

	public void SetState(String text);
}
