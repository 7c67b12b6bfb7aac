package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MainMIDlet;

/**
 * Pool of particles that move with constant acceleration, age, then die. The whole set finishes
 * after all particles are dead.
 */
public final class ParticleSystem {

    private Particle[] particles;
    private int deadCount;
    private int life;
    private int accelX;
    private int accelY;
    private byte mode = 0;
    public boolean finished;
    private Image[] frames;

    /**
     * frames is copied; null entries stay null and are skipped when drawing. An empty frames array
     * makes spawn divide by zero.
     */
    public ParticleSystem(Image[] frames, int particleCount, int life) {
        this.frames = new Image[frames.length];
        if (this.frames != null) {
            for (int i = 0; i < this.frames.length; i++) {
                if (frames[i] != null) {
                    this.frames[i] = frames[i];
                }
            }
        }

        this.mode = 1;
        this.particles = new Particle[particleCount];
        this.life = life;
    }

    /**
     * vx and vy are the x and y velocities, and lifetime is the age at which the particle dies.
     * The camera offset is removed from the spawn point here and added back in render. Every slot must
     * be spawned before update or render runs, because null slots are not checked.
     */
    public final void spawn(int index, int x, int y, int vx, int vy, int lifetime) {
        this.particles[index] = new Particle(this);
        this.particles[index].x = x + Math.abs(GameCanvas.cameraX);
        this.particles[index].y = y + Math.abs(GameCanvas.cameraY);
        this.particles[index].velocityX = vx;
        this.particles[index].velocityY = vy;
        this.particles[index].maxAge = lifetime;
        this.particles[index].life = this.life;
        this.particles[index].frame = index % this.frames.length;
    }

    public final void update() {
        if (this.finished) {
            return;
        }

        this.deadCount = 0;
        for (int i = 0; i < this.particles.length; i++) {
            if (!this.particles[i].dead) {
                this.particles[i].x = this.particles[i].x + this.particles[i].velocityX;
                this.particles[i].y = this.particles[i].y + this.particles[i].velocityY;
                // accelX and accelY are never set here, so they stay 0 and velocities stay
                // constant.
                this.particles[i].velocityX += this.accelX;
                this.particles[i].velocityY += this.accelY;
                this.particles[i].age++;
                if (this.particles[i].age > this.particles[i].maxAge) {
                    this.particles[i].dead = true;
                }
            } else {
                // This counts the particles that are dead in this frame. The count reaches the
                // pool size only at the last slot and only when every particle is dead, so the
                // set finishes once and the callback below runs at most once.
                this.deadCount++;
                if (this.deadCount == this.particles.length) {
                    this.finished = true;
                    if (this.particles[i].life > 0) {
                        this.particles[i].life--;
                        MainMIDlet.gameCanvas.createParticleEffect();
                    }
                }
            }
        }
    }

    public final void render(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.SCREEN_W, GameCanvas.SCREEN_H);
        if (this.finished) {
            return;
        }

        for (int i = 0; i < this.particles.length; i++) {
            if (this.particles[i].dead || this.frames == null) {
                continue;
            }

            if (this.mode == 0) {
                if (this.frames[0] != null) {
                    graphics.drawImage(this.frames[0], this.particles[i].x + GameCanvas.cameraX, this.particles[i].y + GameCanvas.cameraY, 20);
                }
            } else {
                if (this.mode == 2) {
                    // Mode 2 advances each particle's frame every time it is drawn. The
                    // constructor sets mode 1, which keeps the frame chosen at spawn.
                    this.particles[i].frame = (this.particles[i].frame + 1) % this.frames.length;
                }

                if (this.frames[this.particles[i].frame] != null) {
                    graphics.drawImage(this.frames[this.particles[i].frame], this.particles[i].x + GameCanvas.cameraX, this.particles[i].y + GameCanvas.cameraY, 20);
                }
            }
        }
    }
}
