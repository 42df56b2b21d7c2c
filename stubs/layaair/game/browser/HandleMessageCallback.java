// Stand-in for the game engine's callback type: the engine is not rebuilt; only this interface, as its callers use it.
package layaair.game.browser;

public interface HandleMessageCallback {
	void callback(String result);
}
