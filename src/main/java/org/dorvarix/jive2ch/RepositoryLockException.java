/*
 * Thrown by the Repository constructor when another program already holds the lock file.
 */
package org.dorvarix.jive2ch;

import java.io.IOException;

/**
 * リポジトリのロックに失敗したことを表す例外です。
 */
public class RepositoryLockException extends IOException {
	private static final long serialVersionUID = 1L;
}
