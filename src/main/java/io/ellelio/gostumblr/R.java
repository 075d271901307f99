package io.ellelio.gostumblr;

public final class R {
	private R() {}

	public static final class color {
		private color() {}

		public static int ic_launcher_background = 2131034172;
	}

	public static final class drawable {
		private drawable() {}

		public static int ic_launcher_background = 2131165280;
		public static int ic_launcher_foreground = 2131165281;
		public static int ic_stat_gostumblr = 2131165282;
		public static int splash = 2131165297;
	}

	public static final class layout {
		private layout() {}

		public static int activity_main = 2131427356;
	}

	public static final class mipmap {
		private mipmap() {}

		public static int ic_launcher = 2131492864;
		public static int ic_launcher_background = 2131492865;
		public static int ic_launcher_foreground = 2131492866;
		public static int ic_launcher_round = 2131492867;
	}

	public static final class string {
		private string() {}

		public static int app_name = 2131558428;
		public static int channel_artist = 2131558436;
		public static int channel_reminder = 2131558437;
		public static int channel_tips = 2131558438;
		public static int channel_updates = 2131558439;
		public static int custom_url_scheme = 2131558441;
		public static int notif_update_text = 2131558446;
		public static int notif_update_title = 2131558447;
		public static int notif_updated_text = 2131558448;
		public static int notif_updated_title = 2131558449;
		public static int package_name = 2131558450;
		public static int title_activity_main = 2131558453;
	}

	public static final class style {
		private style() {}

		public static int AppTheme = 2131623941;
		public static int AppTheme_NoActionBar = 2131623942;
		public static int AppTheme_NoActionBarLaunch = 2131623943;
	}

	public static final class xml {
		private xml() {}

		public static int config = 2131755008;
		public static int file_paths = 2131755009;
	}
}
