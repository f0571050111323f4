/*
 * Holds a static run method whose body is empty.
 */
package ralraro.startup;

/**
 * 初始化器。
 */
public class Initializer {
    public static void run() {
        // 目前什么也不需要做……
    }
}
