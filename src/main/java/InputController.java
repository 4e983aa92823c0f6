// Registers the game's sound slots with an AudioPlayer and
// starts, stops and releases them on request.
public class InputController implements LookupTables, LayoutTables
{
	private Selectable channel;
	GameCanvas context;

	public InputController(GameCanvas core)
	{
		context = core;
	}

	/**
	 * scheme is unused. Slots 0 to 3 loop until stopped (-1) and the rest play once. All
	 * priorities are 0, so a newer request replaces the queued one.
	 */
	public void mapKeys(int scheme)
	{
		stopAll();

		channel.setBounds(3, 60426, -1, 0);

		channel.setBounds(0, 60416, -1, 0);
		channel.setBounds(1, 60417, -1, 0);
		channel.setBounds(2, 60418, -1, 0);

		channel.setBounds(4, 59392, 1, 0);
		channel.setBounds(6, 59394, 1, 0);
		channel.setBounds(8, 59393, 1, 0);
		channel.setBounds(5, 60427, 1, 0);

		channel.setBounds(9, 61442, 1, 0);
		channel.setBounds(10, 61441, 1, 0);
		channel.setBounds(7, 61440, 1, 0);

		channel.setBounds(11, 60423, 1, 0);
		channel.setBounds(12, 60420, 1, 0);
		channel.setBounds(13, 60424, 1, 0);

		channel.setBounds(14, 60422, 1, 0);
		channel.setBounds(15, 60421, 1, 0);
		channel.setBounds(16, 60419, 1, 0);

		channel.setBounds(17, 60425, 1, 0);
	}

	public void updateChannel(int id)
	{
		// optionPending is cleared first, so the first test depends only on menuPending. Slot 3 is
		// requested only while a menu is pending.
		context.optionPending = false;

		boolean canPlay;

		if (!(canPlay = context.optionPending || context.menuPending) && id == 3)
			return;

		// A slot whose player is already started is not restarted.
		canPlay = ((id < 4) || (id > 16) || ((context.optionPending) && (context.optionOn))) && (!channel
				.isFocusable(id));

		if (!canPlay)
			return;

		channel.setEnabled(context.optionOn);
		channel.setSize(0, id);
	}

	/**
	 * Must run before any other method, because channel is null until then.
	 */
	public void init()
	{
		channel = new AudioPlayer(context, 18);
		mapKeys(0);
	}

	public void stopAll()
	{
		channel.setSelection(3);
		channel.setSelection(0);
		channel.setSelection(1);
		channel.setSelection(2);
		channel.setSelection(4);
		channel.setSelection(6);
		channel.setSelection(8);
		channel.setSelection(5);
		channel.setSelection(9);
		channel.setSelection(10);
		channel.setSelection(7);
		channel.setSelection(11);
		channel.setSelection(12);
		channel.setSelection(13);
		channel.setSelection(14);
		channel.setSelection(15);
		channel.setSelection(16);
		channel.setSelection(17);
	}

	/**
	 * Does nothing before init.
	 */
	public void stop()
	{
		if (channel != null)
			channel.removeAt(0);
	}
}
