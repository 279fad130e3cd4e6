/*
 * Abstract MIDlet base type that declares no members of its own.
 */
package app.game;

import javax.microedition.midlet.MIDlet;

public abstract class App extends MIDlet {}
