package ee.garrorel.nobreak;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 2130968576;
    public static int colorPrimary = 2130968585;
    public static int iconBackground = 2130968586;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_auto_artist = 2131099649;
    public static int ic_auto_charts = 2131099650;
    public static int ic_auto_dislike = 2131099651;
    public static int ic_auto_disliked = 2131099652;
    public static int ic_auto_explore = 2131099653;
    public static int ic_auto_fresh = 2131099654;
    public static int ic_auto_home = 2131099655;
    public static int ic_auto_later = 2131099656;
    public static int ic_auto_library = 2131099657;
    public static int ic_auto_like = 2131099658;
    public static int ic_auto_liked = 2131099659;
    public static int ic_auto_mood = 2131099660;
    public static int ic_auto_music = 2131099661;
    public static int ic_auto_play = 2131099662;
    public static int ic_auto_playlist = 2131099663;
    public static int ic_auto_radio = 2131099664;
    public static int ic_auto_recent = 2131099665;
    public static int ic_auto_repeat = 2131099666;
    public static int ic_auto_repeat_on = 2131099667;
    public static int ic_auto_repeat_one = 2131099668;
    public static int ic_auto_search = 2131099669;
    public static int ic_auto_shuffle = 2131099670;
    public static int ic_auto_shuffle_on = 2131099671;
    public static int ic_auto_subs = 2131099672;
    public static int ic_launcher_background = 2131099679;
    public static int ic_launcher_monochrome = 2131099680;
    public static int ic_next = 2131099681;
    public static int ic_notif = 2131099682;
    public static int ic_pause = 2131099683;
    public static int ic_play = 2131099684;
    public static int ic_prev = 2131099685;
    public static int splash = 2131099699;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131361792;
    public static int ic_launcher_foreground = 2131361793;
  }

  public static final class string {
    private string() {}

    public static int actDislike = 2131427328;
    public static int actLike = 2131427329;
    public static int actNext = 2131427330;
    public static int actPause = 2131427331;
    public static int actPlay = 2131427332;
    public static int actPrev = 2131427333;
    public static int actRadio = 2131427334;
    public static int actRepeatAll = 2131427335;
    public static int actRepeatOff = 2131427336;
    public static int actRepeatOne = 2131427337;
    public static int actShuffleOff = 2131427338;
    public static int actShuffleOn = 2131427339;
    public static int actUnlike = 2131427340;
    public static int appName = 2131427342;
    public static int carAllowBody = 2131427350;
    public static int carAllowSettings = 2131427351;
    public static int carAllowTitle = 2131427352;
    public static int carListEmpty = 2131427353;
    public static int carListFailed = 2131427354;
    public static int carMore = 2131427355;
    public static int carNoAnswer = 2131427356;
    public static int carRefused = 2131427357;
    public static int carSearchHint = 2131427358;
    public static int carStuck = 2131427359;
    public static int carVideoAllow = 2131427360;
    public static int carVideoAllowButton = 2131427361;
    public static int carVideoCheckPhone = 2131427362;
    public static int carVideoMoving = 2131427363;
    public static int carVideoName = 2131427364;
    public static int carVideoNoSpeed = 2131427365;
    public static int carVideoNothing = 2131427366;
    public static int carVideoPhone = 2131427367;
    public static int carVideoWait = 2131427368;
    public static int chCar = 2131427370;
    public static int chCarDesc = 2131427371;
    public static int chPlayback = 2131427372;
    public static int chPlaybackDesc = 2131427373;
    public static int chUploads = 2131427374;
    public static int chUploadsDesc = 2131427375;
    public static int downloading = 2131427376;
    public static int noApp = 2131427377;
    public static int noFiles = 2131427378;
    public static int offlineBody = 2131427379;
    public static int offlineTitle = 2131427380;
    public static int retry = 2131427381;
    public static int testBody = 2131427383;
    public static int testTitle = 2131427384;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131492864;
  }

  public static final class xml {
    private xml() {}

    public static int automotive_app_desc = 2131623936;
  }
}
