/**
 * A body on the table: a ball (type 1), a pocket (2), a rail segment (8), a rail corner (16) or a
 * non-physical marker (512). Positions are 14-bit fixed point table pixels with y negated; speeds
 * are 14-bit pixels per second, times in milliseconds.
 */
final class Ball {

    static final int RADIUS = 90112;          // 5.5 px
    static final int POCKET_RADIUS = 147456;  // 9 px: a ball centre this close to a pocket drops
    static final int FRICTION = 65536;        // rolling slow-down, 4 px/s per second
    static final int SUB_MOVE = 32768;        // at most 2 px of travel per physics sub-step
    static final int PREDICT_DT = 5;          // ms per predict budget unit

    static Ball[] segments;
    static Ball[] extraSegments;
    static Ball[] extraPoints;
    static Ball[] corners;
    /** Every ball of type 1, in creation order; predict and trace take it as their set. */
    static Ball[] simulationSet = new Ball[16];
    static Ball firstBall;
    /** The pockets, linked by next: the roots of the shot planner. */
    static Ball firstPocket;
    static Ball cushion = new Ball(8);
    static Ball probeBall, ghostBall, shadowBall, markerBall, guideBall;
    /** The body met at the last contact event (its type is the contact kind), or null. */
    static Ball lastCollision;
    static int movingCount;

    int type;
    int id;
    Ball next;
    int x, y;
    int originX, originY;
    int screenX, screenY;
    int[] start, end, direction, normal, velocity, spin;
    int speed;
    int sideSpin;
    int spinX, spinY;
    int liftSpeed, liftDecay;
    int speedX, speedY, timer;
    boolean colliding;
    boolean pocketed, hidden, moving, selected, offTable, onTable;
    Ball pocket;
    Ball target;
    Ball probe;
    private Ball owner;
    int traceFlag;
    int restY;
    int state, phase, frame, layer;
    AchievementData anim;

    Ball(int kind) {
        type = kind;
        start = new int[2];
        end = new int[2];
        direction = new int[2];
        velocity = new int[2];
        spin = new int[2];
        if (kind == 8)
            normal = new int[2];
        if (kind == 1) {
            probe = new Ball(0);
            probe.type = 1;
            probe.owner = this;
            int i = 0;
            while (simulationSet[i] != null) i++;
            simulationSet[i] = this;
            buildList();
        } else if (kind == 2) {
            Ball p = firstPocket;
            while (p != null && p.next != null) p = p.next;
            if (p == null) firstPocket = this; else p.next = this;
        }
    }

    void release() {
        anim = null;
        for (int i = 0; i < simulationSet.length; i++)
            if (simulationSet[i] == this) simulationSet[i] = null;
        if (firstPocket == this) firstPocket = next;
        for (Ball p = firstPocket; p != null; p = p.next)
            if (p.next == this) p.next = next;
        if (type == 1) buildList();
    }

    void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /** Screen point of the body from its table position, and the sprite put there. */
    void refresh() {
        setDrawPosition(x, y);
    }

    void setDrawPosition(int px, int py) {
        screenX = (-py >> 14) + GameCanvas.tableOffsetY;
        screenY = (px >> 14) + GameCanvas.tableOffsetX;
        if (anim != null)
            anim.setPosition(screenX, screenY);
    }

    /** Links the balls in creation order through next, from firstBall. */
    static void buildList() {
        firstBall = null;
        for (int i = simulationSet.length - 1; i >= 0; i--)
            if (simulationSet[i] != null) {
                simulationSet[i].next = firstBall;
                firstBall = simulationSet[i];
            }
    }

    static void resetAll() {
        movingCount = 0;
        lastCollision = null;
        for (int i = 0; i < simulationSet.length; i++)
            if (simulationSet[i] != null) {
                simulationSet[i].probe.speed = 0;
                simulationSet[i].probe.traceFlag = 0;
            }
    }

    /** Starts a real shot: spin waits for the first contact, every ball with speed moves. */
    static void beginShot() {
        lastCollision = null;
        movingCount = 0;
        for (int i = 0; i < simulationSet.length; i++) {
            Ball b = simulationSet[i];
            if (b != null) {
                b.colliding = false;
                b.offTable = false;
                b.moving = b.speed > 0 && !b.pocketed;
                if (b.moving) movingCount++;
            }
        }
    }

    /** Puts every ball's probe on its ball, at rest, before a preview. */
    static void prepareGuides() {
        lastCollision = null;
        for (int i = 0; i < simulationSet.length; i++) {
            Ball b = simulationSet[i];
            if (b != null) {
                Ball p = b.probe;
                p.setPosition(b.x, b.y);
                p.speed = 0;
                p.liftSpeed = 0;
                p.sideSpin = 0;
                p.colliding = false;
                p.pocketed = b.pocketed;
                p.id = b.id;
                FixedMath.setVectorXY(p.spin, 0, 0);
            }
        }
    }

    /** With on, puts the probe back on its ball, at rest and in play. */
    static void resetProbe(Ball probe, boolean on) {
        if (on && probe.owner != null) {
            probe.setPosition(probe.owner.x, probe.owner.y);
            probe.speed = 0;
            probe.pocketed = probe.owner.pocketed;
        }
    }

    static boolean isOverlapping(Ball b) {
        for (int i = 0; i < simulationSet.length; i++) {
            Ball o = simulationSet[i];
            if (o != null && o != b && !o.pocketed && dist(o.x - b.x, o.y - b.y) < 2 * RADIUS)
                return true;
        }
        return false;
    }

    /**
     * Moves every ball one frame of dt ms: rolling, spin, contacts with balls, rails, corners and
     * pockets (each reported to GameCanvas.handleCollision). Adds the balls still moving to
     * movingCount.
     */
    static void step(int dt) {
        int fastest = 0;
        for (int i = 0; i < simulationSet.length; i++) {
            Ball b = simulationSet[i];
            if (b != null && !b.pocketed && b.speed > fastest) fastest = b.speed;
        }
        int n = (int) ((long) fastest * dt / 1000 / SUB_MOVE) + 1;
        for (int k = 0; k < n; k++)
            for (int i = 0; i < simulationSet.length; i++) {
                Ball b = simulationSet[i];
                if (b != null && !b.pocketed && b.speed > 0)
                    b.advance(dt * 1000 / n, false);
            }
        for (int i = 0; i < simulationSet.length; i++) {
            Ball b = simulationSet[i];
            if (b == null) continue;
            if (b.speed > 0 && !b.pocketed) {
                movingCount++;
            } else if (b.moving) {
                b.moving = false;
                b.restY = -b.y;
            }
        }
    }

    /**
     * Runs the probes of set (those given a speed) for at most budget sub-steps of PREDICT_DT ms,
     * against the real bodies, which stay where they are. Returns the budget left when a contact
     * event happened (lastCollision is the body met; a ball met gets its outgoing direction), or
     * -1 when the budget ran out or the probes stopped. movingCount counts the probes still moving.
     */
    static int predict(Ball[] set, int budget, boolean stopAtContact) {
        int result = -1;
        while (budget > 0 && result < 0) {
            budget--;
            boolean any = false;
            for (int i = 0; i < set.length; i++) {
                if (set[i] == null) continue;
                Ball p = set[i].probe;
                if (p.pocketed || p.speed <= 0) continue;
                any = true;
                lastCollision = null;
                p.advance(PREDICT_DT * 1000, true);
                if (lastCollision != null && stopAtContact) result = budget;
            }
            if (!any) break;
        }
        for (int i = 0; i < set.length; i++)
            if (set[i] != null && !set[i].probe.pocketed && set[i].probe.speed > 0) movingCount++;
        return result;
    }

    /**
     * Sweeps the probe whose traceFlag is set along its velocity (a displacement) and returns how
     * much of it, out of max, is free before the probe first touches a ball or a rail.
     */
    static int trace(Ball[] set, int max, boolean a, boolean b, boolean c) {
        for (int i = 0; i < set.length; i++) {
            if (set[i] == null || set[i].probe.traceFlag == 0) continue;
            Ball p = set[i].probe;
            int len = dist(p.velocity[0], p.velocity[1]);
            int steps = len / SUB_MOVE + 1;
            for (int k = 1; k <= steps; k++) {
                int px = p.x + (int) ((long) p.velocity[0] * k / steps);
                int py = p.y + (int) ((long) p.velocity[1] * k / steps);
                if (touching(p.owner, px, py, 1024) != null)
                    return max * (k - 1) / steps;
            }
            return max;
        }
        return max;
    }

    /**
     * Distance from `from` to `to` along the line between them when nothing else is met first,
     * else max.
     */
    static int nearestDistance(int max, Ball from, Ball to) {
        Ball self = from.owner != null ? from.owner : from;
        int dx = to.x - self.x, dy = to.y - self.y;
        int len = dist(dx, dy);
        int steps = len / SUB_MOVE + 1;
        for (int k = 1; k <= steps; k++) {
            int px = self.x + (int) ((long) dx * k / steps);
            int py = self.y + (int) ((long) dy * k / steps);
            Ball hit = touching(self, px, py, 1024);
            if (hit == to) return (int) ((long) len * k / steps);
            if (hit != null) return max;
        }
        return max;
    }

    /** Speed (14-bit, 1.0 = full power) needed to arrive with `demand` after rolling `distance`. */
    static int requiredStartSpeed(int demand, int distance) {
        // v0^2 = v^2 + 2 a d, with speeds as fractions of the full shot speed of 300 px/s
        return (int) Math.sqrt((double) demand * demand + 2.0 * FRICTION * distance / 90000);
    }

    // ---- internals

    private static int dist(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /** The first body a ball centred at (px,py) touches, skipping self and pocketed balls. */
    private static Ball touching(Ball self, int px, int py, int slack) {
        for (int i = 0; i < simulationSet.length; i++) {
            Ball o = simulationSet[i];
            if (o != null && o != self && !o.pocketed && dist(o.x - px, o.y - py) < 2 * RADIUS - slack)
                return o;
        }
        int[] c = new int[2];
        for (int i = 0; segments != null && i < segments.length; i++)
            if (segments[i] != null && closest(segments[i], px, py, c) < RADIUS - slack) return segments[i];
        for (int i = 0; corners != null && i < corners.length; i++)
            if (corners[i] != null && dist(corners[i].x - px, corners[i].y - py) < RADIUS - slack) return corners[i];
        return null;
    }

    /** Closest point of segment s to (px,py) into c; returns the distance. */
    private static int closest(Ball s, int px, int py, int[] c) {
        int len = dist(s.end[0] - s.start[0], s.end[1] - s.start[1]);
        long t = ((long) (px - s.start[0]) * s.direction[0] + (long) (py - s.start[1]) * s.direction[1]) >> 14;
        if (t < 0) t = 0;
        if (t > len) t = len;
        c[0] = s.start[0] + (int) (s.direction[0] * t >> 14);
        c[1] = s.start[1] + (int) (s.direction[1] * t >> 14);
        return dist(px - c[0], py - c[1]);
    }

    /**
     * One sub-step of dtMicro microseconds for this ball (a probe when predicting): spin, rolling
     * friction, travel, then contacts. A probe bounces off what it meets but leaves it in place.
     */
    private void advance(int dtMicro, boolean predicting) {
        long vx = (long) direction[0] * speed >> 14;
        long vy = (long) direction[1] * speed >> 14;
        // Spin wears off and turns into travel: a quarter of it slowly on the way to the first
        // contact (a masse shot curves), all of it quickly after (follow and draw).
        int tc = colliding ? 300000 : 1500000;
        long sx = (long) spin[0] * dtMicro / tc, sy = (long) spin[1] * dtMicro / tc;
        spin[0] -= sx;
        spin[1] -= sy;
        if (!colliding) {
            sx /= 4;
            sy /= 4;
        }
        vx += sx;
        vy += sy;
        if (liftSpeed > 0) liftSpeed -= liftDecay * (dtMicro / 1000) / 70 + 1;
        int v = (int) Math.sqrt((double) vx * vx + (double) vy * vy);
        int nv = v - (int) ((long) FRICTION * dtMicro / 1000000);
        if (nv <= 0) {
            int s = dist(spin[0], spin[1]);
            if (s < 16384) {
                setVelocity(0, 0);
                FixedMath.setVectorXY(spin, 0, 0);
                return;
            }
            nv = 0;
        }
        if (v > 0) {
            vx = vx * nv / v;
            vy = vy * nv / v;
        }
        x += (int) (vx * dtMicro / 1000000);
        y += (int) (vy * dtMicro / 1000000);
        setVelocity(vx, vy);
        contacts(predicting);
    }

    private void setVelocity(long vx, long vy) {
        velocity[0] = (int) vx;
        velocity[1] = (int) vy;
        speed = (int) Math.sqrt((double) vx * vx + (double) vy * vy);
        if (speed > 0) {
            direction[0] = (int) ((vx << 14) / speed);
            direction[1] = (int) ((vy << 14) / speed);
        }
    }

    private void contacts(boolean predicting) {
        Ball self = owner != null ? owner : this;
        // pockets
        for (Ball p = firstPocket; p != null; p = p.next)
            if (dist(p.x - x, p.y - y) < POCKET_RADIUS) {
                pocketed = true;
                speed = 0;
                lastCollision = p;
                if (!predicting) {
                    hidden = true;
                    moving = false;
                    pocket = p;
                    GameCanvas.handleCollision(this, p);
                }
                return;
            }
        // balls (an airborne jump shot passes over them)
        for (int i = 0; liftSpeed <= 0 && i < simulationSet.length; i++) {
            Ball o = simulationSet[i];
            if (o == null || o == self || o.pocketed) continue;
            int dx = o.x - x, dy = o.y - y;
            int d = dist(dx, dy);
            if (d >= 2 * RADIUS || d == 0) continue;
            long nx = ((long) dx << 14) / d, ny = ((long) dy << 14) / d;
            long ovx = predicting ? 0 : (long) o.direction[0] * o.speed >> 14;
            long ovy = predicting ? 0 : (long) o.direction[1] * o.speed >> 14;
            // closing speed along the line of centres
            long vn = ((velocity[0] - ovx) * nx + (velocity[1] - ovy) * ny) >> 14;
            // separate the two balls
            x -= (int) (nx * (2 * RADIUS - d) >> 14);
            y -= (int) (ny * (2 * RADIUS - d) >> 14);
            if (vn <= 0) continue;
            vn = vn * 31 / 32;
            setVelocity(velocity[0] - (vn * nx >> 14), velocity[1] - (vn * ny >> 14));
            lastCollision = o;
            colliding = true;
            if (predicting) {
                o.direction[0] = (int) nx;
                o.direction[1] = (int) ny;
                return;
            }
            o.setVelocity(ovx + (vn * nx >> 14), ovy + (vn * ny >> 14));
            o.colliding = true;
            if (!o.moving && o.speed > 0) {
                o.moving = true;
            }
            GameCanvas.handleCollision(o, this);
        }
        // rail segments and corners
        int[] c = new int[2];
        for (int i = 0; segments != null && i < segments.length; i++) {
            Ball s = segments[i];
            if (s != null && closest(s, x, y, c) < RADIUS && bounce(s, c[0], c[1], predicting)) return;
        }
        for (int i = 0; corners != null && i < corners.length; i++) {
            Ball s = corners[i];
            if (s != null && dist(s.x - x, s.y - y) < RADIUS && bounce(s, s.x, s.y, predicting)) return;
        }
    }

    /** Bounce off the rail point (cx,cy) of body s; false when already moving away from it. */
    private boolean bounce(Ball s, int cx, int cy, boolean predicting) {
        int dx = x - cx, dy = y - cy;
        int d = dist(dx, dy);
        if (d == 0) return false;
        long nx = ((long) dx << 14) / d, ny = ((long) dy << 14) / d;
        x = cx + (int) (nx * RADIUS >> 14);
        y = cy + (int) (ny * RADIUS >> 14);
        long vn = (velocity[0] * nx + velocity[1] * ny) >> 14;
        if (vn >= 0) return false;
        // the cushion gives back 3/4 of the speed across it; english adds speed along it
        long tx = -ny, ty = nx;
        long side = (long) sideSpin * -vn >> 15;
        setVelocity(velocity[0] - (vn * nx >> 14) * 7 / 4 + (side * tx >> 14),
                velocity[1] - (vn * ny >> 14) * 7 / 4 + (side * ty >> 14));
        sideSpin /= 2;
        lastCollision = s;
        if (!predicting) GameCanvas.handleCollision(this, s);
        return true;
    }
}
