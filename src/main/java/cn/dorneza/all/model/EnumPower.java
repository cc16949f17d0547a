package cn.dorneza.all.model;

/**
 * 发布权限（按位组合）
 */
public enum EnumPower {
	/** 班级微博 */
	ClassWeibo(1),
	/** 年级微博 */
	GradWeibo(2),
	/** 全校微博 */
	SchoolWeibo(4);

	private final int power;

	EnumPower(int power) {
		this.power = power;
	}

	public int getPower() {
		return power;
	}
}
