package unnamed;

/**
 * One particle of a ParticleSystem: position, velocity, age and the frame it is drawn with.
 */
public final class Particle {
    public int x;
    public int y;
    public int velocityX;
    public int velocityY;
    public int age;
    public int maxAge;
    public int life;
    public int frame;
    public boolean dead;
    public ParticleSystem owner;

    /**
     * Only the owner is set here; every other field starts at zero or false.
     */
    public Particle(ParticleSystem owner) {
        this.owner = owner;
    }
}
