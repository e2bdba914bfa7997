/*
 * Stand-in, not the real SDK: the callback interface of the launcher and billing SDK that
 * MainMidlet implements. It declares only the calls the launcher stand-in makes.
 */
package cg;

public interface CL {

	/** The player chose to start the game. */
	void onGS();

	/** The player chose to leave. */
	void onEx();
}
