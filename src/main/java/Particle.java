/*
 * Simulates and draws small short-lived particles of three kinds, picked by kind: 11 is a triangle
 * spark that rises, slows, turns and shrinks away, 12 is a square that waits, then rises while
 * shrinking and turning, and 19 is a drifting oval that sways and pulses in width. reset gives
 * each field the values its kind needs and starts life counting down, and update advances it by
 * one time step. draw paints its current state, and isAlive tells the owner when life has gone
 * negative. Angles are in Game.angle360 units, and each motion step rounds a 12-bit fixed-point
 * product, adding 2048 before the shift.
 */
import javax.microedition.lcdui.Graphics;

public final class Particle {
    /**
     * Colors for kind 19, one of which reset picks at random.
     */
    private static int[] palette = new int[]{0x635300, 0xC8B149, 0xBE972E, 0xEDD887, 0xD2A62D, 0x342B0A};
    public int direction;
    public int offsetX;
    public int offsetY;
    public int scale;
    public int depth;
    /**
     * Kinds other than 11, 12 and 19 draw nothing.
     */
    public byte kind = 0;
    private int posX;
    private int posY;
    private int originX;
    /**
     * Starts at -1 so a newly built particle is not alive until reset gives it a lifetime.
     */
    private int life = -1;
    private int speed = 0;
    private int baseSpeed;
    private int angle = 0;
    private int period = 0;
    /**
     * Kind 11 keeps its starting life here, kind 12 counts elapsed time up from 0, and kind 19
     * uses it as the length of its size pulse cycle.
     */
    private int halfLife;
    private int color = 0;
    private byte size = 0;
    /**
     * Turn direction for kind 12 (1, -1, or 0 for no turn), and for kind 19 the axis of the oval
     * that takes the pulsing size.
     */
    private byte phase = 0;
    private int bobRate;
    private int elapsed;

    Particle() {
        this.posX = -1;
        this.posY = -1;
    }

    public final void draw(Graphics panel) {
        int complement;
        int leftY;
        int leftX;
        switch (this.kind) {
            case 11:
                if (this.size < 0)
                    return;
                // sin(90 degrees - |angle|) gives the horizontal part of the heading
                complement = Game.angle90 - Math.abs(this.angle);
                leftX = this.posX / 2 - this.size;
                leftY = this.posY;
                int rightX = this.posX / 2 + this.size;
                int rightY = this.posY;
                // The tip trails behind the heading by the rounded horizontal part of speed in x
                // and twice the vertical part in y, so a faster spark draws a longer tail; posX is
                // halved only here, for drawing.
                int tipX = this.posX / 2 - (this.angle < 0 ? -1 : 1) * ((Game.sin(complement) * this.speed << 1) + 2048 >> 12) / 2;
                int tipY = this.posY + ((Game.sin(Game.angle90 - complement) * this.speed << 1) + 2048 >> 12);
                // Kind 11 positions are relative to a spawn point at 0,0. scale sizes them in
                // percent before offsetX/offsetY place them, so scale 50 halves the spread.
                leftX = leftX * this.scale / 100 + this.offsetX;
                rightX = rightX * this.scale / 100 + this.offsetX;
                tipX = tipX * this.scale / 100 + this.offsetX;
                leftY = leftY * this.scale / 100 + this.offsetY;
                rightY = rightY * this.scale / 100 + this.offsetY;
                tipY = tipY * this.scale / 100 + this.offsetY;
                panel.setColor(this.color);
                Game.fillTriangle(Game.graphics, leftX, leftY, rightX, rightY, tipX, tipY);
                return;
            case 12:
                // A shaded square frames a plain-color inner square that is inset by one pixel on
                // each side, so size 8 shows a 6-pixel core with a 1-pixel border.
                panel.setColor(Game.shadeColor(this.color, 0x78, 0x78));
                panel.fillRect(this.posX, this.posY, this.size, this.size);
                panel.setColor(this.color);
                panel.fillRect(this.posX + 1, this.posY + 1, this.size - 2, this.size - 2);
                return;
            case 19:
                // Size pulses from 0 to 6, so both shade arguments run from 80 to 152.
                panel.setColor(Game.shadeColor(this.color, 80 + this.size * 12, 80 + this.size * 12));
                if (this.phase == 0) {
                    // Phase 0 draws an oval 6 wide with size as its height; otherwise the width
                    // and height swap.
                    panel.fillArc(this.posX - 3, this.posY - (this.size >> 1), 6, this.size, 0, 360);
                    return;
                }
                panel.fillArc(this.posX - (this.size >> 1), this.posY - 3, this.size, 6, 0, 360);
                return;
        }
    }

    public final void reset(int x, int y, byte kind, int direction, int color, int depth) {
        this.posX = x;
        this.posY = y;
        this.originX = x;
        this.kind = kind;
        this.direction = direction;
        this.depth = depth;
        switch (this.kind) {
            case 11:
                // Heading within 17 degrees of horizontal either way, converted to game angle
                // units.
                this.angle = Game.randomInt(-17, 17) * Game.angle360 / 360;
                // Starts at 0,0 because draw places the spark with offsetX, offsetY and scale.
                this.posY = 0;
                this.posX = 0;
                this.direction = direction;
                this.scale = 100;
                this.speed = Game.randomInt(10, 25);
                this.halfLife = this.life = Game.randomInt(3000, 4000);
                this.size = 1;
                this.color = Game.shadeColor(color, 80, 120);
                // Runs one step at once so the spark has already moved before its first draw.
                this.update(Game.frameTime);
                return;
            case 12:
                this.color = color;
                this.halfLife = 0;
                this.period = Game.randomInt(9, 20) * Game.angle360 / 360;
                if (direction == 1) {
                    this.angle = Game.randomInt(-120, 120) * Game.angle360 / 360;
                    this.life = Game.randomInt(3500, 4500);
                    // The turn follows the side the heading leans to; an angle of exactly 0 gets
                    // -1.
                    this.phase = (byte) (this.angle > 0 ? 1 : -1);
                } else if (direction == 2) {
                    // Straight up, and phase 0 means no turning.
                    this.angle = 90 * Game.angle360 / 360;
                    this.life = Game.randomInt(1500, 5500);
                    this.phase = 0;
                }
                this.size = 8;
                this.speed = Game.randomInt(7, 12);
                return;
            case 19:
                this.life = Game.randomInt(10000, 30000);
                this.halfLife = Game.randomInt(250, 750);
                this.color = palette[Game.randomInt(0, palette.length)];
                this.angle = Game.randomInt(5, 35);
                // Direction 3 leans the heading one way, and any other direction leans it the
                // mirror way.
                this.angle = direction == 3 ? this.angle : -this.angle;
                this.angle = this.angle * Game.angle360 / 360;
                this.phase = (byte) Game.randomInt(0, 2);
                this.period = Game.randomInt(600, 1800);
                this.elapsed = 0;
                // Starting speed, which update brings down to 0 over the first 1500 of elapsed
                // time.
                this.baseSpeed = Game.randomInt(40, 60);
                this.speed = this.baseSpeed;
                this.bobRate = Game.randomInt(10, 20);
                return;
        }
    }

    /**
     * True while life is non-negative; kill and the ending paths in update set life to -1.
     */
    public final boolean isAlive() {
        if (this.kind == 19 && this.life >= 0 && this.posX >= -10 && this.posX <= Game.screenWidth + 10 && this.posY <= Game.screenHeight)
            return true;
        if (this.life >= 0)
            return true;
        return false;
    }

    public final void update(int dt) {
        int complement = Game.angle90 - Math.abs(this.angle);
        // Every kind first moves x by the rounded horizontal part of speed, signed by the heading
        // and scaled by dt/163: a part of 10 with dt 50 moves 10*50/163 = 3 pixels, and the
        // remainder is dropped.
        this.posX += (this.angle < 0 ? -1 : 1) * (Game.sin(complement) * this.speed + 2048 >> 12) * dt / 163;
        switch (this.kind) {
            case 11:
                this.posY -= (Game.sin(Game.angle90 - complement) * this.speed + 2048 >> 12) * dt / 163;
                // Once life falls to half its starting value, speed drops by 2 on each update
                // until it reaches -3 or less, the heading flattens just before speed reverses,
                // and then the spark shrinks and dies. Speed 11 goes 9, 7, 5, 3, 1, then -1 with
                // angle 0 and size 0, then -3 with life -1.
                if (this.life <= this.halfLife / 2) {
                    if (this.speed - 2 <= 0 && this.speed > 0)
                        this.angle = 0;
                    if (this.speed > -3)
                        this.speed -= 2;
                    if (this.speed < 0)
                        if (this.size > 0) {
                            this.size--;
                        } else {
                            this.life = -1;
                        }
                }
                this.life -= dt;
                return;
            case 12:
                this.life -= dt;
                this.halfLife += dt;
                // x snaps back to originX until the elapsed time passes half the remaining life;
                // with life 4500 that comes just after 1500. From then on the square rises,
                // shrinks by 1 on each update, dies at size 1, and turns by period in the
                // direction phase gives.
                if (this.life / 2 < this.halfLife) {
                    this.posY -= (Game.sin(Game.angle90 - complement) * this.speed + 2048 >> 12) * dt / 163;
                    if (this.size > 1) {
                        this.size--;
                    } else {
                        this.life = -1;
                    }
                    if (this.phase == 1)
                        this.angle += this.period;
                    else if (this.phase != 0)
                        this.angle -= this.period;
                } else
                    this.posX = this.originX;
                return;
            case 19:
                this.posY -= (Game.sin(Game.angle90 - complement) * this.speed + 2048 >> 12) * dt / 163;
                this.posY += this.bobRate * dt / 1000;
                this.life -= dt;
                this.elapsed += dt;
                // For the first 1500 of elapsed time, speed falls in a straight line from
                // baseSpeed: 60 at 750 gives 60*750/1500 = 30. After that the heading swings
                // between +85 and -85 degrees every period, and speed is 1 within a quarter period
                // of each swing and 2 in between.
                if (this.elapsed > 1500) {
                    this.speed = 2;
                    if (this.life % this.period < this.period >> 2 || this.life % this.period > this.period - (this.period >> 2))
                        this.speed = 1;
                    this.angle = (this.life / this.period % 2 == 0 ? 85 : -85) * Game.angle360 / 360;
                } else
                    this.speed = this.baseSpeed * (1500 - this.elapsed) / 1500;
                this.phase = (byte) (this.life / this.period % 2);
                // This is a triangle wave over halfLife: the remainder, scaled to 0..11, minus 6,
                // as an absolute value, runs from 6 down to 0 and back. With halfLife 500 and a
                // remainder of 125 it gives |3 - 6| = 3.
                this.size = (byte) Math.abs(this.life % this.halfLife * 12 / this.halfLife - 6);
                return;
        }
    }

    /**
     * Ends the particle at once, so isAlive reports false from then on.
     */
    public final void kill() {
        this.life = -1;
    }
}
