/*
 * Splits a secret string into k shares, any n of which recover it, and recovers it from the text
 * form. Segmenting draws a fresh random polynomial for each secret byte, with that byte as the
 * constant term, and evaluates it at x = 1..k. Recovery Lagrange-interpolates each byte back at x
 * = 0. Both directions convert the string with the platform default charset and log any exception
 * before rethrowing it as their own checked exception.
 */
package cn.org.bjca.java.utils;

import cn.org.bjca.exception.SecretRecoveryException;
import cn.org.bjca.exception.SecretSegmentException;
import cn.org.bjca.framework.SuperUtil;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 门限秘密共享（Shamir，GF(256)，多项式 x^8+x^4+x^3+x+1）
 * <p>
 * 份额的文本形式：各份额以 ";" 连接，每个份额为 "门限,序号,base64(份额数据)"；JNI 引擎使用同一形式。
 */
public class SecretUtil extends SuperUtil {

	private static final SecureRandom random = new SecureRandom();

	public SecretUtil(String appName) {
		super(appName);
	}

	/**
	 * 门限秘密拆分
	 * @param secret 秘密
	 * @param m 秘密长度（份额覆盖整个秘密）
	 * @param n 恢复所需的最少份额数
	 * @param k 份额总数
	 * @return 份额文本
	 */
	public String BJ_SecertSegment(String secret, int m, int n, int k) throws SecretSegmentException {
		try {
			// x runs from 1 to k and must be a nonzero byte value, so k is capped at 255. The
			// argument error is caught below and rethrown as SecretSegmentException.
			if (n < 1 || k < n || k > 255) {
				throw new IllegalArgumentException("shares " + n + " of " + k);
			}
			byte[] data = secret.getBytes();
			byte[][] shares = new byte[k][data.length];
			byte[] coef = new byte[n];
			for (int i = 0; i < data.length; i++) {
				random.nextBytes(coef);
				// Coefficients are redrawn for every byte, then the constant term is replaced by
				// the secret byte. With n = 1 every share equals the secret.
				coef[0] = data[i];
				for (int x = 1; x <= k; x++) {
					int y = 0;
					// Horner's rule from the highest coefficient down, where addition is xor.
					for (int j = n - 1; j >= 0; j--) {
						y = mul(y, x) ^ (coef[j] & 0xff);
					}
					shares[x - 1][i] = (byte) y;
				}
			}
			StringBuffer out = new StringBuffer();
			for (int x = 1; x <= k; x++) {
				if (x > 1) {
					out.append(';');
				}
				out.append(n).append(',').append(x).append(',').append(Base64.getEncoder().encodeToString(shares[x - 1]));
			}
			return out.toString();
		} catch (Exception e) {
			errorlog("Exception in secret segment", e);
			debuglog("Exception in secret segment");
			throw new SecretSegmentException("Exception in secret segment");
		}
	}

	/**
	 * 门限秘密恢复
	 * @param shares 至少门限个份额的文本
	 * @return 秘密
	 */
	public String BJ_SecertRecovery(String shares) throws SecretRecoveryException {
		try {
			Map points = new LinkedHashMap();
			int threshold = 0;
			String[] items = shares.trim().split(";");
			for (int i = 0; i < items.length; i++) {
				String[] parts = items[i].trim().split(",");
				// Every share carries the threshold, and the value from the last share parsed is
				// the one used.
				threshold = Integer.parseInt(parts[0]);
				// A repeated share index overwrites the earlier entry and counts only once toward
				// the threshold.
				points.put(Integer.valueOf(parts[1]), Base64.getDecoder().decode(parts[2]));
			}
			if (points.size() < threshold) {
				throw new IllegalArgumentException(points.size() + " shares, " + threshold + " needed");
			}
			Integer[] xs = (Integer[]) points.keySet().toArray(new Integer[0]);
			byte[] secret = new byte[((byte[]) points.get(xs[0])).length];
			// Only the first threshold shares in input order are interpolated; any extra shares
			// are ignored.
			for (int j = 0; j < threshold; j++) {
				// Lagrange basis at 0: prod x_m / (x_m - x_j), subtraction being xor
				int basis = 1;
				for (int m = 0; m < threshold; m++) {
					if (m != j) {
						basis = mul(basis, mul(xs[m].intValue(), inverse(xs[m].intValue() ^ xs[j].intValue())));
					}
				}
				byte[] y = (byte[]) points.get(xs[j]);
				for (int i = 0; i < secret.length; i++) {
					secret[i] ^= (byte) mul(y[i] & 0xff, basis);
				}
			}
			return new String(secret);
		} catch (Exception e) {
			errorlog("Exception in secret recovery", e);
			debuglog("Exception in secret recovery");
			throw new SecretRecoveryException("Exception in secret recovery");
		}
	}

	/**
	 * Carry-less multiply that reduces by 0x11b whenever bit 8 is set. For example, mul(0x80, 2)
	 * shifts to 0x100, then 0x100 ^ 0x11b gives 0x1b.
	 */
	private static int mul(int a, int b) {
		int p = 0;
		while (b != 0) {
			if ((b & 1) != 0) {
				p ^= a;
			}
			a <<= 1;
			if ((a & 0x100) != 0) {
				a ^= 0x11b;
			}
			b >>= 1;
		}
		return p;
	}

	private static int inverse(int a) {
		// a^254 = a^-1 in GF(256)
		int r = 1;
		for (int i = 0; i < 254; i++) {
			r = mul(r, a);
		}
		return r;
	}
}
