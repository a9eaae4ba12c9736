/*
 * Renders each frame of the scene. It positions a camera, scales for the chosen background,
 * advances a spin angle, and then draws the backdrop, the lotus and the leaves in that order.
 * onSurfaceCreated uploads all three models' GPU data and sets the blending, alpha and depth
 * state, and onSurfaceChanged sets the projection. The angle and speed are static and are driven
 * by flags in GLExample and Settings.
 */
package galsavio.lotus_3d;

import android.content.Context;
import android.opengl.GLU;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class LotusRenderer  implements BaseWallpaperService.Renderer
{
	/**
	 * This is the spin in degrees about the Y axis, increased by speed on every drawn frame.
	 */
	private static float angle;
	private static float speed;

	public Context context = GLExample.appContext;
	private int frameCounter;
	/**
	 * These are built together with the renderer, so GLExample.appContext must be set before then;
	 * GPU upload happens later, in onSurfaceCreated.
	 */
	private ObjModel backdrop = new ObjModel(context);
	private LeafModel leaves = new LeafModel(context);
	private LotusModel lotus = new LotusModel(context);
	static float baseSpeed;
	static int forwardTicks, backwardTicks;

	// Spins the model from touch input and eases the speed back toward the base speed
	private void updateRotation()
	{
		// A drag sets speed to drag + 1, clamped to ±1.1. After 10 ticks the speed loses 1/300 of
		// itself each frame, so 1.1 becomes about 1.0963. Once its magnitude reaches 0.1, it
		// resets to baseSpeed, or to -baseSpeed after a backward drag. A tap sets it to baseSpeed
		// at once.
		if (GLExample.visible)
		{
			if (GLExample.spinForward)
			{
				speed = GLExample.forwardDrag + 1;
				if (speed >= 1.1f)
					speed = 1.1f;
				forwardTicks++;
			}
			if (GLExample.spinBackward)
			{
				speed = -(GLExample.backwardDrag + 1);
				if (speed <= -1.1f)
					speed = -1.1f;
				backwardTicks++;
			}

			if (backwardTicks >= 10)
			{
				if (speed >= -0.1)
				{
					backwardTicks = 0;
					speed = -baseSpeed;
				}
				else
				{
					speed = GLExample.tapped ? baseSpeed : speed + (-(speed) / 300);
					GLExample.backwardDrag = -speed;
					GLExample.spinBackward = false;
				}
			}

			if (forwardTicks >= 10)
			{
				if (speed <= 0.1)
				{
					forwardTicks = 0;
					speed = baseSpeed;
				}
				else
				{
					speed = GLExample.tapped ? baseSpeed : speed - (speed / 300);
					// Writing the decayed speed back and clearing the flag stops the drag branch
					// above from overriding the decay on the next frame.
					GLExample.forwardDrag = speed;
					GLExample.spinForward = false;
				}
			}
		}
		angle += speed;
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		// The touch count is cleared every 70 frames, so it only counts touches within that
		// window.
		frameCounter++;
		if (frameCounter >= 70)
		{
			GLExample.touchCount = 0;
			frameCounter = 0;
		}
		if (Settings.speedChanged)
		{
			speed = baseSpeed;
			Settings.speedChanged = false;
		}

		// The counters and speed reset above still run when gl is null; only the drawing is
		// skipped.
		if (gl == null)
			return;
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		gl.glPushMatrix();

		// Camera 1
		if (Settings.camera1Selected)
		{
			// All three cameras use the same offset and differ only in their tilt about X (30, 0
			// or 10 degrees), which is applied before the spin about Y.
			gl.glTranslatef(0.0f, -3.5f, -20.0f);
			gl.glRotatef(30.0f, 1.0f, 0.0f, 0.0f);
			gl.glRotatef(angle, 0.0f, 1.0f, 0.0f);
		}

		// Camera 2
		if (Settings.camera2Selected)
		{
			gl.glTranslatef(0.0f, -3.5f, -20.0f);
			gl.glRotatef(0.0f, 1.0f, 0.0f, 0.0f);
			gl.glRotatef(angle, 0.0f, 1.0f, 0.0f);
		}

		// Camera 3
		if (Settings.camera3Selected)
		{
			gl.glTranslatef(0.0f, -3.5f, -20.0f);
			gl.glRotatef(10.0f, 1.0f, 0.0f, 0.0f);
			gl.glRotatef(angle, 0.0f, 1.0f, 0.0f);
		}


		if (Settings.background1Selected)
		{
			gl.glScalef(0.49f, 0.49f, 0.49f);
		}
		// Background 2
		else if (Settings.background2Selected)
		{
			gl.glScalef(0.6f, 0.6f, 0.6f);
		}
		// Background 3
		else if (Settings.background3Selected)
		{
			gl.glScalef(0.8f, 0.8f, 0.8f);
		}

		// Either setting turns on touch-driven rotation; otherwise the angle advances at a
		// constant speed.
		if (GLExample.touchSpinEnabled)
			updateRotation();
		else if (Settings.touchSpinOn)
			updateRotation();
		else
		{
			angle += speed;
		}
		backdrop.draw();

		lotus.draw(gl);

		leaves.draw(gl);
		gl.glPopMatrix();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{

		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Uses a 45-degree vertical field of view, with the near plane at 0.8 and the far plane at
		// 100. A zero height gives an infinite aspect ratio rather than an exception.
		GLU.gluPerspective(gl, 45.0f, (float) width / (float) height, 0.8f, 100.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{

		// Uploads run here because a context now exists, and they repeat whenever the surface is
		// recreated.
		backdrop.loadBuffers(gl);

		leaves.uploadBuffers(gl);
		lotus.uploadToGpu(gl);

		// Enable textures.
		gl.glEnable(GL10.GL_TEXTURE_2D);

		// Set the shading model to smooth.
		gl.glShadeModel(GL10.GL_SMOOTH);

		// Set the background color to black ( r,  g,  b,  opacity)
		gl.glClearColor(0f, 0f, 0f, 0.5f);

		// depth buffer setup.
        gl.glClearDepthf(1.0f);

        // Enables depth testing.
        gl.glEnable(GL10.GL_DEPTH_TEST);

        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);


        // Enables Alpha
        gl.glEnable(GL10.GL_ALPHA_TEST);
		// Fragments with alpha at or below 0.1 are discarded, so transparent texels write neither
		// colour nor depth and do not hide what lies behind them.
		gl.glAlphaFunc(GL10.GL_GREATER, 0.1f);

		// LEQUAL lets a fragment at exactly the stored depth pass, where LESS would reject it.
		gl.glDepthFunc(GL10.GL_LEQUAL);

		 //Clears the screen and depth buffer.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // Set Really Nice Perspective calculations.
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

	}

}
