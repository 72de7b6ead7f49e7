package org.dorvarix.jive2ch.util;

/**
 * {@link ProgressListener} の基底クラスです。 long で指定された進捗の最大値と位置を int の範囲の整数に丸め込みます。
 * 
 */
public class ProgressAdapter implements ProgressListener {

	/** 進捗 */
	private long progress = 0;

	/** 進捗を int の範囲に収めるための右シフト量 */
	private int scale = 0;

	// ===================================================== ProgressListener

	@Override
	public void setMaximum(long maximum) {
		// A negative maximum is passed on as -1, with the scale reset to 0.
		if (maximum < 0) {
			scale = 0;
			setMaximum(-1);
			return;

		}
		int length = 0;
		long max = maximum;
		// 最大値のビット幅を求める
		while (max != 0) {
			max = max >>> 1;
			length++;
		}
		// Shift so the maximum fits in 31 bits: 2^40 has bit length 41, so the scale is 10 and
		// 2^30 is passed.
		int scale = Math.max(0, length - 31);
		this.setMaximum((int)(maximum >>> scale));
		// When the scale changes, the stored progress is re-sent in the new units.
		if (scale != this.scale) {
			this.scale = scale;
			this.setProgress((int)(progress >>> scale));
		}
	}

	@Override
	public void setProgress(long progress) {
		this.progress = progress;
		this.setProgress((int)(progress >>> scale));
	}

	/**
	 * 進捗の最大値を設定します。{@code long} で指定された値を {@code int} の範囲に丸めた値が渡されます。
	 * 
	 * @param maximum 最大値
	 * @see #setProgress(long)
	 * @see #setMaximum(long)
	 */
	public void setMaximum(int maximum) {
		// do nothing
	}

	/**
	 * 進捗を指定します。
	 * 
	 * @param progress 進捗
	 * @see #setProgress(long)
	 * @see #setMaximum(long)
	 */
	public void setProgress(int progress) {
		// do nothing
	}

}
