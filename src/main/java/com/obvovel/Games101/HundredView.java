/*
 * Forwards touches of the first two pointers to HundredRenderer.processTouch, tracking whether
 * each is down and where it was last reported, so repeated downs and ups and unmoved move events
 * are dropped. Back presses are queued onto the GL thread, and the pause wrapper stops the engine
 * and sound before the surface. m_cRenderer is not set here and has to be assigned before any
 * event arrives.
 */
package com.obvovel.Games101;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HundredView extends GLSurfaceView
{
	public HundredRenderer m_cRenderer;
	public int m_iScreenWidth;
	
	private boolean m_touched_1 = false, m_touched_2 = false;
	private float m_t_x1, m_t_y1, m_t_x2, m_t_y2;

	public HundredView(Context context, AttributeSet as)
	{
		super(context, as);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		// While the game loop is suspended, the splash screen shows or Hundred.hide_after_destroy
		// is set, touches are ignored yet still consumed.
		if (Hundred.game_loop_is_suspended == false && Hundred.splash_screen_visible == false && Hundred.hide_after_destroy == false) {
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			final int pointer_id = event.getPointerId(event.getActionIndex());
			final int pointer_Index = event.findPointerIndex(pointer_id);
			
			// Pointers with id 2 or higher are never forwarded; secondary down and up become plain
			// ACTION_DOWN (5 - 5 = 0) and ACTION_UP (6 - 5 = 1).
			if (pointer_id < 2) {
				// map secondary pointer down/up onto plain down/up
				if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
					action -= MotionEvent.ACTION_POINTER_DOWN;

				switch (action) {
					case MotionEvent.ACTION_DOWN:
						if (pointer_id == 0) {
							if (m_touched_1)
								break;

							m_touched_1 = true;
							
							m_t_x1 = event.getX(pointer_Index);
							m_t_y1 = event.getY(pointer_Index);
						} else {
							if (m_touched_2)
								break;
							m_touched_2 = true;
							
							m_t_x2 = event.getX(pointer_Index);
							m_t_y2 = event.getY(pointer_Index);
						}
						
						m_cRenderer.processTouch(action,
								event.getX(pointer_Index),
								event.getY(pointer_Index), pointer_id);
						break;
					case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: case MotionEvent.ACTION_OUTSIDE:
						// A cancel ends the whole gesture, so a second finger still down is released too
						if (action == MotionEvent.ACTION_CANCEL && m_touched_2) {
							m_touched_2 = false;
							m_cRenderer.processTouch(action, m_t_x2, m_t_y2, 1);
						}
						if (pointer_id == 0) {
							if (m_touched_1 == false)
								break;
							m_touched_1 = false;
						} else {
							if (m_touched_2 == false)
								break;
							m_touched_2 = false;
						}
						
						m_cRenderer.processTouch(action,
								event.getX(pointer_Index),
								event.getY(pointer_Index), pointer_id);
						break;
					case MotionEvent.ACTION_MOVE:
						// A move event carries every pointer, so each tracked one is reported only
						// when its position differs from the last sent.
						final int end = event.getPointerCount();

						for (int i = 0; i < end; i++) {
							final int _pointer_id = event.getPointerId(i);

							if (_pointer_id == 0) {
								if (m_touched_1 == false)
									continue;
								if (m_t_x1 == event.getX(i) && m_t_y1 == event.getY(i))
									continue;
								
								m_cRenderer.processTouch(action, event.getX(i),
										event.getY(i), _pointer_id);
								
								m_t_x1 = event.getX(i);
								m_t_y1 = event.getY(i);
							} else if (_pointer_id == 1) {
								if (m_touched_2 == false)
									continue;
								if (m_t_x2 == event.getX(i) && m_t_y2 == event.getY(i))
									continue;
								
								m_cRenderer.processTouch(action, event.getX(i),
										event.getY(i), _pointer_id);
								
								m_t_x2 = event.getX(i);
								m_t_y2 = event.getY(i);
							}
						}
						break;
					// Any other action code is forwarded unchanged, without touching the tracked
					// state.
					default:
						m_cRenderer.processTouch(action, event.getX(pointer_Index),
								event.getY(pointer_Index), pointer_id);
						break;
				}
			}
		}
		
		return true;
	}

	public void onBackButton()
	{
		queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				m_cRenderer.processBackButton();
			}
		});
	}

	/**
	 * The engine and sound are paused before GLSurfaceView.onPause stops the render thread.
	 */
	void onPause_()
	{
		m_cRenderer.processPause();
		HundredRenderer.m_cSoundManager.onPause();
		onPause();
	}

	void onResume_()
	{
		onResume();
	}
}
