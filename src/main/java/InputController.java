// Registers the game's sound slots with an AudioPlayer and
// starts, stops and releases them on request.
public class InputController implements LookupTables, LayoutTables
{
	/**
	 * Created by init as an AudioPlayer with 18 slots.
	 */
	private Selectable audio;
	GameCanvas context;

	public InputController(GameCanvas core)
	{
		context = core;
	}

	/**
	 * Clears every slot, then fills slots 0 to 17. Slots 0 to 3 loop forever (loop count -1) and
	 * the rest play once. All slots share priority 0, so queueSound lets any loaded sound replace
	 * one that is queued or playing.
	 */
	public void loadSounds(int scheme)
	{
		unloadSounds();

		audio.loadSound(3, 60426, -1, 0);

		audio.loadSound(0, 60416, -1, 0);
		audio.loadSound(1, 60417, -1, 0);
		audio.loadSound(2, 60418, -1, 0);

		audio.loadSound(4, 59392, 1, 0);
		audio.loadSound(6, 59394, 1, 0);
		audio.loadSound(8, 59393, 1, 0);
		audio.loadSound(5, 60427, 1, 0);

		audio.loadSound(9, 61442, 1, 0);
		audio.loadSound(10, 61441, 1, 0);
		audio.loadSound(7, 61440, 1, 0);

		audio.loadSound(11, 60423, 1, 0);
		audio.loadSound(12, 60420, 1, 0);
		audio.loadSound(13, 60424, 1, 0);

		audio.loadSound(14, 60422, 1, 0);
		audio.loadSound(15, 60421, 1, 0);
		audio.loadSound(16, 60419, 1, 0);

		audio.loadSound(17, 60425, 1, 0);
	}

	public void playSound(int id)
	{
		context.optionPending = false;

		// Slot 3 is dropped here unless optionPending or menuPending is set.
		if (!(context.optionPending || context.menuPending) && id == 3)
			return;

		// Slots 0 to 3 and 17 pass the range test, and slots 4 to 16 also need optionPending and
		// optionOn. A slot that is already playing is not restarted.
		boolean canPlay = ((id < 4) || (id > 16) || ((context.optionPending) && (context.optionOn))) && (!audio
				.isSoundPlaying(id));

		if (!canPlay)
			return;

		// With optionOn false, setEnabled stops any sound and queueSound then returns at once,
		// because isEnabled is false.
		audio.setEnabled(context.optionOn);
		// Only queues the slot; AudioPlayer.run starts it later.
		audio.queueSound(0, id);
	}

	/**
	 * Must run before any other method, because audio is null until then.
	 */
	public void init()
	{
		audio = new AudioPlayer(context, 18);
		loadSounds(0);
	}

	/**
	 * Each unload also stops the current sound first if that slot is playing or queued.
	 */
	public void unloadSounds()
	{
		audio.unloadSound(3);
		audio.unloadSound(0);
		audio.unloadSound(1);
		audio.unloadSound(2);
		audio.unloadSound(4);
		audio.unloadSound(6);
		audio.unloadSound(8);
		audio.unloadSound(5);
		audio.unloadSound(9);
		audio.unloadSound(10);
		audio.unloadSound(7);
		audio.unloadSound(11);
		audio.unloadSound(12);
		audio.unloadSound(13);
		audio.unloadSound(14);
		audio.unloadSound(15);
		audio.unloadSound(16);
		audio.unloadSound(17);
	}

	public void stop()
	{
		// Does nothing before init, while audio is still null.
		if (audio != null)
			audio.stopSound(0);
	}
}
