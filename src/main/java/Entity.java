final class Entity
{
	boolean active;
	int segment;
	int position;
	int type;
	int speed;
	int steer;
	int lane;
	int lap;
	int lapState;
	int mode;
	int control;
	int maxSpeed;
	boolean crashed;
	boolean airborne;
	int velocity;
	int score;
	int offset;
	static int lapCount;
	static void queueMessage(int id, int duration, boolean loop, int priority) {
	}

	static void tickMessage(int dt) {
	}

	static void clearMessage() {
	}

	static void recenter() {
	}

	static void snap() {
	}

	static int boostTimer;
	static int skidIcon;
	static int hitCount;
	static int lastHit;
	static int scaleX;
	static int scaleY;
	static int[][] speeds;
	static int spawnTimer;
	static int spawnCount;
	static void reset() {
	}

	static void init() {
	}

	void placeAt(int lap, int segment, int lane, int advance) {
	}

	void advance(int units) {
	}

	void setMode(int mode) {
	}

	void steer(int dt) {
	}

	void resetState() {
	}

	boolean matches(int depthSlot) {
		return false;
	}
}
