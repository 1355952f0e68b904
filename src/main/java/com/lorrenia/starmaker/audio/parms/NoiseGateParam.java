/*
 * Carries noise-gate settings: two reference points, two delta values, and attack and release
 * times, all floats. Instances come from build(), which leaves every value at 0, or from
 * buildDefault(), which fills in a preset; each setter returns this so calls can be chained.
 */
package com.lorrenia.starmaker.audio.parms;

public class NoiseGateParam {

    //参考点1 x1，y1
    private float xP1;
    private float yP1;
    /**
     * Pairs with point 1; the second delta is named deltaL3, and no deltaL2 exists.
     */
    private float deltaL1;

    //参考点2 x2，y2
    private float xP2;
    private float yP2;
    private float deltaL3;

    /**
     * The setters accept any float, including zero or negative times, without checks.
     */
    private float attackTimeMs;
    private float releaseTimeMs;

    public static NoiseGateParam build() {
        return new NoiseGateParam();
    }

    /**
     * Preset: point 1 at (-30, 0) and point 2 at (-20, 0), so point 1 lies 10 below point 2 on the
     * x axis; deltaL1 is 2, deltaL3 is 1, attack is 50 and release is 140.
     */
    public static NoiseGateParam buildDefault() {
        return build()
                .setxP1(-30)
                .setyP1(0)
                .setxP2(-20)
                .setyP2(0)
                .setDeltaL1(2)
                .setDeltaL3(1)
                .setAttackTimeMs(50)
                .setReleaseTimeMs(140);
    }

    public float getxP1() {
        return xP1;
    }

    /**
     * Returns this rather than void, which lets buildDefault chain all eight setters in one
     * expression.
     */
    public NoiseGateParam setxP1(float xP1) {
        this.xP1 = xP1;
        return this;
    }

    public float getyP1() {
        return yP1;
    }

    public NoiseGateParam setyP1(float yP1) {
        this.yP1 = yP1;
        return this;
    }

    public float getDeltaL1() {
        return deltaL1;
    }

    public NoiseGateParam setDeltaL1(float deltaL1) {
        this.deltaL1 = deltaL1;
        return this;
    }

    public float getxP2() {
        return xP2;
    }

    public NoiseGateParam setxP2(float xP2) {
        this.xP2 = xP2;
        return this;
    }

    public float getyP2() {
        return yP2;
    }

    public NoiseGateParam setyP2(float yP2) {
        this.yP2 = yP2;
        return this;
    }

    public float getDeltaL3() {
        return deltaL3;
    }

    public NoiseGateParam setDeltaL3(float deltaL3) {
        this.deltaL3 = deltaL3;
        return this;
    }

    public float getAttackTimeMs() {
        return attackTimeMs;
    }

    public NoiseGateParam setAttackTimeMs(float attackTimeMs) {
        this.attackTimeMs = attackTimeMs;
        return this;
    }

    public float getReleaseTimeMs() {
        return releaseTimeMs;
    }

    public NoiseGateParam setReleaseTimeMs(float releaseTimeMs) {
        this.releaseTimeMs = releaseTimeMs;
        return this;
    }

    @Override
    public String toString() {
        return "NoiseGateParam{" +
                "xP1=" + xP1 +
                ", yP1=" + yP1 +
                ", deltaL1=" + deltaL1 +
                ", xP2=" + xP2 +
                ", yP2=" + yP2 +
                ", deltaL3=" + deltaL3 +
                ", attackTimeMs=" + attackTimeMs +
                ", releaseTimeMs=" + releaseTimeMs +
                '}';
    }
}
