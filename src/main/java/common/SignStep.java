/*
 * Holds one sign-in day's status and points, both fixed by the constructor.
 */
package common;

/**
 * 签到的一天：status -1/0 未签，1 已签；points 显示为 "+points"
 */
public class SignStep {
	private int status;
	private int points;

	public SignStep(int status, int points) {
		this.status = status;
		this.points = points;
	}

	public int getStatus() {
		return status;
	}

	public int getPoints() {
		return points;
	}
}
