/*
 * Runs the main dashboard screen: a side drawer with account controls, a bottom navigation bar of
 * five tabs, and an action bar whose custom view is either a date navigator or a plain title.
 * onCreate wires every view to the DashboardViewModel, sending clicks to its inputs and
 * subscribing to its outputs through addDisposable. Tab clicks go to the view model, and its tab
 * output drives the fragment swap. Other outputs open follow-up screens, many with request codes
 * that onActivityResult routes to a tab, a further screen or a view-model input, which chains
 * screens such as quiz prompt, quiz code, goal setting and success. onResume and onPause forward
 * to the view model, and onResume also runs a pending quiz-badge check and the notification
 * permission check.
 */
package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jakewharton.rxbinding2.support.design.widget.RxBottomNavigationView;
import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.ui.adapters.DrawerAdapter;
import gov.weltevel.startsimple.ui.dialogs.DatePickerDialogFragment;
import gov.weltevel.startsimple.ui.fragments.ChallengesFragment;
import gov.weltevel.startsimple.ui.fragments.GoalsFragment;
import gov.weltevel.startsimple.ui.fragments.MyPlateFragment;
import gov.weltevel.startsimple.ui.fragments.MyProgressFragment;
import gov.weltevel.startsimple.ui.fragments.ProgressFragment;
import gov.weltevel.startsimple.ui.fragments.SSFragment;
import gov.weltevel.startsimple.ui.views.BadgeDrawerToggle;
import gov.weltevel.startsimple.ui.views.DateNavigationView;
import gov.weltevel.startsimple.viewmodels.DashboardViewModel;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;
import io.reactivex.android.schedulers.AndroidSchedulers;

import org.joda.time.DateTime;

import timber.log.Timber;

public class DashboardActivity extends SSActivity {
  private DrawerLayout drawer;
  private ActionBar actionBar;
  private View titleView;
  private TextView titleTextView;
  private DateNavigationView dateNavigationView;
  private DashboardViewModel.ViewModel viewModel;
  private BottomNavigationView bottomNavigationView;
  /**
   * Set only when the quiz code screen (request 12) returns OK; the next onResume, which follows
   * onActivityResult, clears it and runs the quiz badge check once.
   */
  private boolean delayedCheckQuiz = false;

  /**
   * Tab numbers are the values carried in the "gov.weltevel.startsimple.tab" extra and mapped by
   * goToTab; they are not the visual order of the menu items, except CHALLENGES_TAB, which is also
   * used as a child index into the menu view.
   */
  private static final int MY_PROGRESS_TAB = 1;
  public static final int BADGES_TAB = 2;
  private static final int CHALLENGES_TAB = 3;
  private static final int MY_PLATE_TAB = 4;
  private static final int GOALS_TAB = 0;

  /**
   * Inflated into the challenges item in onCreate; shown with the count only while the view model
   * reports more than zero.
   */
  private TextView challengesNotificationBadgeTextView;
  private ImageView progressNewTooltipImageView;
  /**
   * Registered as a field initializer so registration happens before the activity starts, as the
   * result API requires; the callback ignores the answer, and a granted permission is picked up by
   * checkNotificationsPermission on a later onResume.
   */
  private ActivityResultLauncher<String> requestPermissionLauncher =
      registerForActivityResult(
          new ActivityResultContracts.RequestPermission(),
          isGranted -> {
          });

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_dashboard);
    // Stays GOALS_TAB when the intent has no extras or lacks the tab key; the chosen number is
    // applied only at the end of onCreate, after all subscriptions exist.
    int tab = GOALS_TAB;
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      tab = extras.getInt("gov.weltevel.startsimple.tab", GOALS_TAB);
    }

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    drawer = findViewById(R.id.drawer_layout);

    BadgeDrawerToggle toggle =
        new BadgeDrawerToggle(
            this,
            drawer,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close);
    toggle.setBadgeText("");

    drawer.addDrawerListener(toggle);
    toggle.syncState();
    // The toolbar is laid out right to left, so the date navigator is set back to left to right
    // below so it does not inherit the reversed direction.
    toolbar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    ImageButton btnCloseDrawer = findViewById(R.id.btn_close_drawer);
    addDisposable(
        RxView.clicks(btnCloseDrawer)
            .subscribe(
                v -> {
                  drawer.close();
                }));

    // One view model per activity instance; it is released in onDestroy.
    viewModel = new DashboardViewModel.ViewModel(application());

    dateNavigationView = new DateNavigationView(this);
    dateNavigationView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    // Inflated without a parent and reused as the action bar custom view for all four non-goals
    // tabs, with only its text changed.
    titleView = getLayoutInflater().inflate(R.layout.view_title, null);
    titleTextView = titleView.findViewById(R.id.text_title);

    actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setDisplayShowCustomEnabled(true);
    }

    RecyclerView drawerRecycler = findViewById(R.id.recycler_drawer);
    drawerRecycler.setLayoutManager(new LinearLayoutManager(drawerRecycler.getContext()));
    DrawerAdapter drawerAdapter = new DrawerAdapter(viewModel);
    drawerRecycler.setAdapter(drawerAdapter);
    // The drawer list is rebuilt whenever the view model emits a new menu.
    addDisposable(
        viewModel.output.menu().subscribe(drawerAdapter::takeData));

    bottomNavigationView = findViewById(R.id.navigation);
    BottomNavigationMenuView bottomNavigationMenuView =
        (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);

    // Removes padding from the small label in each child that is a menu view; a child of another
    // type throws ClassCastException, which is logged and skipped so the rest of setup continues.
    for (int i = 0; i < bottomNavigationView.getChildCount(); i++) {
      try {
      BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNavigationView.getChildAt(i);

      View labelView = menuView.findViewById(R.id.smallLabel);

      if (labelView instanceof TextView) {
        labelView.setPadding(0, 0, 0, 0);
      }
      } catch (ClassCastException e) {
        Timber.d("could not cast child to bottomnavigationmenuview: %s", e.getLocalizedMessage());
      }
    }

    // CHALLENGES_TAB (3) is used here as a child index, so the badge goes on the fourth item of
    // the menu view.
    BottomNavigationItemView itemView =
        (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(CHALLENGES_TAB);
    // With attachToRoot true, inflate returns itemView itself, so the lookup below searches the
    // whole item for the badge text.
    View notificationBadge =
        LayoutInflater.from(this)
            .inflate(R.layout.view_notification_badge, itemView, true);
    challengesNotificationBadgeTextView =
        notificationBadge.findViewById(R.id.text_notification_badge);
    challengesNotificationBadgeTextView.setVisibility(View.GONE);

    progressNewTooltipImageView = findViewById(R.id.image_progress_new_tooltip);
    progressNewTooltipImageView.setVisibility(View.GONE);
    addDisposable(
        viewModel.output.showProgressNewTooltip().subscribe(val -> {
          if (val) {
            progressNewTooltipImageView.setVisibility(View.GONE);
          } else {
            progressNewTooltipImageView.setVisibility(View.GONE);
          }
        })
    );

    ImageView avatarImageView = findViewById(R.id.image_avatar);
    Button btnLogin = findViewById(R.id.btn_login);
    // Opens the register prompt directly, bypassing the view model, after logging the tracking
    // event.
    addDisposable(
        RxView.clicks(btnLogin).subscribe(
            unit -> {
              application().tracking().log("click_menu_register_login");
              startRegisterPromptActivity();
            }
        )
    );

    TextView textUserName = findViewById(R.id.text_user_name);
    addDisposable(
        viewModel.output.userName()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                (name) -> {
                  textUserName.setText("Hi, " + name);
                }
            )
    );

    addDisposable(
        viewModel.output.isSignedIn()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                (signedIn) -> {
                  // Signed-in state picks the avatar and toolbar icons and swaps the login button
                  // for the greeting; the two branches keep these views mutually exclusive.
                  if (signedIn) {
                    avatarImageView.setImageResource(R.drawable.user_icon_big_on);
                    btnLogin.setVisibility(View.GONE);
                    textUserName.setVisibility(View.VISIBLE);
                    toolbar.setNavigationIcon(R.drawable.user_icon_on);
                  } else {
                    avatarImageView.setImageResource(R.drawable.user_icon_big_off);
                    btnLogin.setVisibility(View.VISIBLE);
                    textUserName.setVisibility(View.GONE);
                    toolbar.setNavigationIcon(R.drawable.user_icon_off);
                  }
                }
            )
    );

    // Selections are not handled here: they go to the view model, and the fragment changes only
    // when its tab output emits below.
    addDisposable(
        RxBottomNavigationView.itemSelections(bottomNavigationView)
            .subscribe(viewModel.input::clickTab)
    );

    // Shows the goals fragment and date navigator right away, before goToTab applies the requested
    // tab.
    setFragment(R.id.dashboard_goals);

    addDisposable(
        viewModel.output.tab().subscribe(this::selectBottomNavigationItem)
    );

    // The view model owns the current date: previous, next and date clicks go to its inputs, and
    // the resulting date comes back here to update the navigator.
    addDisposable(
        viewModel.output.date().subscribe((date) -> {
          dateNavigationView.setDate(date);
        })
    );

    addDisposable(
        dateNavigationView.date().subscribe((unit) -> {
          viewModel.input.clickDate();
        })
    );

    addDisposable(
        dateNavigationView.previous().subscribe((unit) -> {
          viewModel.input.clickPreviousDate();
        })
    );

    addDisposable(
        dateNavigationView.next().subscribe((unit) -> {
          viewModel.input.clickNextDate();
        })
    );

    // A date click reaches this output through the view model, which supplies the date to
    // preselect in the picker.
    addDisposable(
        viewModel.output.showDatePicker().subscribe(
            (date) -> {
              showDatePicker(date);
            }
        )
    );

    addDisposable(
        viewModel.output.startSettingsActivity().subscribe(unit -> {
          startSettingsActivity();
        })
    );

    addDisposable(
        viewModel.output.clickMyPlate().subscribe(unit -> {
          // Selecting the item programmatically goes through the same selection path as a user
          // tap, so the view model still sees it.
          bottomNavigationView.setSelectedItemId(R.id.dashboard_myplate);
        })
    );

    addDisposable(
        viewModel.output.startNotificationsActivity().subscribe(unit -> {
          startNotificationsActivity();
        })
    );

    addDisposable(
        viewModel.output.startMyPlatePlanActivity().subscribe(unit -> {
          startMyPlatePlanActivity();
        })
    );

    addDisposable(
        viewModel.output.showStartChallenge().subscribe(challenge -> {
          showStartChallenge(challenge);
        })
    );

    addDisposable(
        viewModel.output.showEndChallenge().subscribe(challenge -> {
          showEndChallenge(challenge);
        })
    );

    // For example, a count of 3 shows "3" on the challenges item; 0 or any negative count hides
    // the badge.
    addDisposable(
        viewModel.output.challengesBadge().subscribe(count -> {
          if (count > 0) {
            challengesNotificationBadgeTextView.setText(String.valueOf(count));
            challengesNotificationBadgeTextView.setVisibility(View.VISIBLE);
          } else {
            challengesNotificationBadgeTextView.setVisibility(View.GONE);
          }
        })
    );

    // Only true values open the birthday screen, and showBirthday also ignores repeats.
    addDisposable(
        viewModel.output.showBirthday()
            .filter(show -> show)
            .subscribe(
                (show) -> {
                  showBirthday();
                }
            )
    );

    addDisposable(
        viewModel.output.manageAccount()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(unit -> {
              manageAccount();
            })
    );

    // After sign-out the welcome screen replaces the whole task, so back does not return here.
    addDisposable(
        viewModel.output.signedOut()
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(unit -> {
            startWelcomeActivity();
          })
    );

    addDisposable(
        viewModel.output.startFavoriteTipsActivity()
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(unit -> {
            startFavoriteTipsActivity();
          })
    );

    addDisposable(
        viewModel.output.showRegistrationPrompt()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(unit -> {
              startRegisterPromptActivity();
            })
    );

    addDisposable(
        viewModel.output.showQuizPrompt()
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(unit -> {
            startQuizPromptActivity();
          })
    );

    addDisposable(
        viewModel.output.showQuizLevels()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(unit -> {
              startQuizLevelsActivity();
            })
    );

    addDisposable(
        viewModel.output.startQuizCodeActivity()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(unit -> {
              startQuizCodeActivity();
            })
    );

    addDisposable(
        viewModel.output.startEarnBadgeActivity()
            .subscribe(
                badge -> {
                  startEarnBadgeActivity(badge);
                }
            )
    );

    // After an earned badge is dismissed, challenge badges open the challenges tab and all others
    // open the badges tab.
    addDisposable(
        viewModel.output.earnBadgeDismissed()
            .subscribe(
                badge -> {
                  if (badge.realmGet$isChallenge()) {
                    bottomNavigationView.setSelectedItemId(R.id.dashboard_challenges);
                  } else {
                    bottomNavigationView.setSelectedItemId(R.id.dashboard_progress);
                  }
                }
            )
    );

    // Opened from the view model with quizSync false; the result of the quiz success screen opens
    // the same screen with quizSync true.
    addDisposable(
        viewModel.output.startQuizSetGoalsActivity()
            .subscribe( unit -> {
              startQuizSetGoalsActivity(false);
            })
    );

    addDisposable(
        viewModel.output.birthdayDeepLink().subscribe(
            this::shareBirthday
        )
    );

    addDisposable(
        viewModel.output.showLevelsBadge().subscribe(
            show -> {
              toggle.setBadgeEnabled(show);
            }
        )
    );

    addDisposable(viewModel.output.showLogoutPrompt().subscribe(
      unit -> {
        showLogoutPrompt();
      }
    ));

    // Runs last so the selection it triggers reaches the view model through the subscriptions
    // above.
    goToTab(tab);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Timber.d("dashboard on resume");
    // Forwarded before the quiz check so the view model has resumed when checkQuizBadge runs.
    viewModel.input.onResume();

    if (delayedCheckQuiz) {
      delayedCheckQuiz = false;
      viewModel.checkQuizBadge();
    }

    // Runs on every resume, so notifications are scheduled again each time while permission is
    // granted.
    checkNotificationsPermission();
  }

  @Override
  protected void onPause() {
    super.onPause();
    Timber.d("dashboard on pause");
    viewModel.input.onPause();
  }

  @Override
  protected void onDestroy() {
    Timber.d("dashboard on destroy");
    // The view model is torn down before super.onDestroy so its work stops while the activity is
    // still valid.
    viewModel.onDestroy();
    super.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Timber.d(
        "on dashboard activity request: %s result: %s",
        requestCode,
        resultCode
    );
    super.onActivityResult(requestCode, resultCode, data);

    // Request codes are the ones passed to startActivityForResult below.
    switch (requestCode) {
      // A tab number returned with OK is applied; a missing extra falls back to GOALS_TAB.
      case 1:
        if (resultCode == RESULT_OK && data != null) {
          goToTab(data.getIntExtra("gov.weltevel.startsimple.tab", GOALS_TAB));
        }
        break;
      // Result of the badge screen: a quiz_code flag opens the quiz code screen, otherwise the
      // returned tab number is applied.
      case 5:
        if (resultCode == RESULT_OK) {
          Timber.d("BADGE REQUEST!!!");
          if (data != null) {
            boolean quizCode = data.getBooleanExtra("gov.weltevel.startsimple.quiz_code", false);
            if (quizCode) {
              startQuizCodeActivity();

            } else {
              int tab = data.getIntExtra("gov.weltevel.startsimple.tab", GOALS_TAB);
              goToTab(tab);
            }
          }
        }
        break;
      // Both start and end challenge screens (requests 6 and 7) land on the challenges tab when
      // they return OK.
      case 6:
        if (resultCode == RESULT_OK) {
          Timber.d("start challenge result - go to challenges tab");
          goToTab(CHALLENGES_TAB);
        }
        break;
      case 7:
        if (resultCode == RESULT_OK) {
          goToTab(CHALLENGES_TAB);
        }
        break;
      // Tries a quiz code first, then a badge id that opens the badge screen (whose result comes
      // back as request 5), and falls back to the goals tab.
      case 9:
        if (resultCode == RESULT_OK) {
          Timber.d("CHALLENGE REQUEST!!!");
          if (data != null) {
            boolean quizCode = data.getBooleanExtra("gov.weltevel.startsimple.quiz_code", false);
            String badgeId = data.getStringExtra("gov.weltevel.startsimple.badge");
            if (quizCode) {
              startQuizCodeActivity();
            } else if (badgeId != null) {
              startBadgeActivity(badgeId);
            } else {
              goToTab(GOALS_TAB);
            }
          }
        }
        break;
      // Result of the birthday screen: OK asks the view model to share, which later emits a deep
      // link to shareBirthday; any other result checks the registration prompt instead.
      case 10:
        if (resultCode == RESULT_OK) {
          viewModel.input.shareBirthday();
        } else {
          // Check registration reminder.
          viewModel.input.checkRegistrationPrompt();
        }
        break;
      case 11:
        if (resultCode == RESULT_OK) {
          startQuizCodeActivity();
        }
        break;
      // Besides selecting the goals item, setFragment is called so a new goals fragment replaces
      // the current one even if the goals item was already selected; the quiz badge check waits
      // for onResume.
      case 12:
        if (resultCode == RESULT_OK) {
          goToTab(GOALS_TAB);
          setFragment(R.id.dashboard_goals);
          delayedCheckQuiz = true;
        }
        break;
      // Only the presence of data is checked here, not the result code; any data opens goal
      // setting in sync mode.
      case 13:
        if (data != null) {
          startQuizSetGoalsActivity(true);
        }
        break;
      // A returned code opens the goals success screen (request 15); an OK result without one
      // sends the user back to the quiz code screen.
      case 14:
        if (resultCode == RESULT_OK && data != null) {
          String quizCode = data.getStringExtra("gov.weltevel.startsimple.quiz_code");
          if (quizCode != null) {
            startQuizGoalsSuccessActivity(quizCode);
          } else {
            startQuizCodeActivity();
          }
        }
        break;
      // Runs whatever the result code; the goals highlight starts only when the repository already
      // asks for it.
      case 15:
        Timber.d("returning from quiz goals success - check quiz badge");
        if (application().repository().shouldHighlightGoals) {
          application().repository().startGoalsHighlight = true;
        }
        break;
      // consumeBadge runs for every result of the earn badge screen, including cancel, before the
      // extras are read.
      case 2:
        Timber.d("===== EARN BADGE RESULT =====");
        viewModel.input.consumeBadge();
        if (resultCode == RESULT_OK && data != null) {
          String badgeId = data.getStringExtra("gov.weltevel.startsimple.badge");
          boolean showProgress = data.getBooleanExtra("gov.weltevel.startsimple.progress", false);
          Timber.d("earn badge type: %s", badgeId);
          // The earned badge is dismissed only when both an id and the progress flag came back;
          // dismissal then switches tabs through earnBadgeDismissed.
          if (badgeId != null && showProgress) {
            viewModel.input.dismissEarnBadge(badgeId);
          }
        }
        break;
      case 17:
        Timber.d("===== MY PLATE 101 RESULT =====");
        if (resultCode == RESULT_OK && data != null) {
          String badgeId = data.getStringExtra("gov.weltevel.startsimple.badge");
          boolean showProgress = data.getBooleanExtra("gov.weltevel.startsimple.progress", false);
          Timber.d("earn badge type: %s", badgeId);
          if (badgeId != null && showProgress) {
            viewModel.input.dismissEarnBadge(badgeId);
          }
        }
        break;
      case 4:
        if (resultCode == RESULT_OK && data != null) {
          String badgeId = data.getStringExtra("gov.weltevel.startsimple.badge");
          boolean showProgress = data.getBooleanExtra("gov.weltevel.startsimple.progress", false);
          if (badgeId != null && showProgress) {
            viewModel.input.dismissEarnBadge(badgeId);
          }
        }
        break;
      // Logout happens only on OK from the logout prompt; any other result leaves the user signed
      // in.
      case 19:
        if (resultCode == RESULT_OK) {
          viewModel.input.confirmLogout();
        }
        break;
    }
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open drawer and only finishes the activity when the drawer is already
    // closed.
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }


  /**
   * Finds the badge text view inside the item at pos and detaches it from its parent; nothing
   * happens if that item has no badge.
   */
  private void removeBadge(BottomNavigationView nav, int pos) {
    BottomNavigationItemView itemView = (BottomNavigationItemView)
        ((BottomNavigationMenuView) nav.getChildAt(0))
            .getChildAt(pos);
    View badgeView = itemView.findViewById(R.id.text_notification_badge);
    if (badgeView != null) {
      ViewGroup parent = (ViewGroup) badgeView.getParent();
      parent.removeView(badgeView);
    }
  }


  /**
   * Maps a tab number to a menu item id; for example BADGES_TAB (2) selects the item whose screen
   * is ProgressFragment. Numbers outside 0 to 4 match no case and are ignored.
   */
  public void goToTab(int tab) {
    Timber.d("go to tab: %s", tab);
    switch (tab) {
      case GOALS_TAB: {
        bottomNavigationView.setSelectedItemId(R.id.dashboard_goals);
        break;
      }
      case MY_PROGRESS_TAB: {
        bottomNavigationView.setSelectedItemId(R.id.dashboard_my_progress);
        break;
      }
      case BADGES_TAB: {
        bottomNavigationView.setSelectedItemId(R.id.dashboard_progress);
        break;
      }
      case CHALLENGES_TAB: {
        bottomNavigationView.setSelectedItemId(R.id.dashboard_challenges);
        break;
      }
      case MY_PLATE_TAB: {
        bottomNavigationView.setSelectedItemId(R.id.dashboard_myplate);
        break;
      }
    }
  }


  /**
   * Logs a tracking event per tab, then swaps the fragment; an id that is not one of the five tab
   * ids is ignored.
   */
  private void selectBottomNavigationItem(MenuItem item) {
    int id = item.getItemId();
    Timber.d("select bottom navigation item");
    if (id == R.id.dashboard_goals) {
      application().tracking().log("click_tab_goals");
      setFragment(id);
    } else if (id == R.id.dashboard_my_progress) {
      application().tracking().log("click_tab_my_progress");
      setFragment(id);
    } else if (id == R.id.dashboard_progress) {
      application().tracking().log("click_tab_badges");
      setFragment(id);
    } else if (id == R.id.dashboard_myplate) {
      application().tracking().log("click_tab_my_plate");
      setFragment(id);
    } else if (id == R.id.dashboard_challenges) {
      application().tracking().log("click_tab_challenges");
      setFragment(id);
    }
  }

  /**
   * Builds the tab's fragment and sets the matching action bar view: the date navigator for goals,
   * the shared title view with a per-tab string for the rest. An unknown id returns before any
   * transaction.
   */
  private void setFragment(int id) {
    SSFragment fragment;
    if (id == R.id.dashboard_goals) {
      fragment = GoalsFragment.newInstance();
      if (actionBar != null) {
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        );
        actionBar.setCustomView(dateNavigationView, layoutParams);
      }
    } else if (id == R.id.dashboard_my_progress) {
      fragment = MyProgressFragment.newInstance();
      if (actionBar != null) {
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        );
        titleTextView.setText(R.string.my_progress_title);
        actionBar.setCustomView(titleView, layoutParams);
      }

    } else if (id == R.id.dashboard_progress) {
      fragment = ProgressFragment.newInstance();
      if (actionBar != null) {
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        );
        titleTextView.setText(R.string.progress_title);
        actionBar.setCustomView(titleView, layoutParams);
      }

    } else if (id == R.id.dashboard_myplate) {
      fragment = MyPlateFragment.newInstance();
      if (actionBar != null) {
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        );
        titleTextView.setText(R.string.myplate_title);
        actionBar.setCustomView(titleView, layoutParams);
      }

    } else if (id == R.id.dashboard_challenges) {
      fragment = ChallengesFragment.newInstance();
      if (actionBar != null) {
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        );
        titleTextView.setText(R.string.challenges_title);
        actionBar.setCustomView(titleView, layoutParams);
      }
    } else {
      return;
    }
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.replace(R.id.main_container, fragment);
    // Allowing state loss lets this run from result and Rx callbacks after state is saved, at the
    // cost of the swap being lost if the activity is later restored.
    fragmentTransaction.commitAllowingStateLoss();
  }

  /**
   * Each call subscribes to the new dialog's date stream and sends a chosen date back to the view
   * model, which then emits it to the navigator.
   */
  private void showDatePicker(DateTime currentDate) {
    DatePickerDialogFragment datePicker = new DatePickerDialogFragment()
        .withDate(currentDate);
    addDisposable(
        datePicker.date().subscribe((selectedDate) -> {
          viewModel.input.date(selectedDate);
        })
    );
    datePicker.show(getSupportFragmentManager(), "DatePicker");
  }

  private void startSettingsActivity() {
    Intent intent = new Intent(this, SettingsActivity.class);
    startActivity(intent);
  }

  private void startNotificationsActivity() {
    Intent intent = new Intent(this, NotificationsActivity.class);
    startActivity(intent);
  }

  /**
   * Popup challenges get the popup screen and others the full screen; both return as request 6.
   */
  private void showStartChallenge(Challenge challenge) {
    Timber.d("show start challenge: %s", challenge.realmGet$id());
    Intent intent;
    if (challenge.realmGet$isPopup()) {
      intent = new Intent(this, StartPopupChallengeActivity.class)
          .putExtra("gov.weltevel.startsimple.challenge", challenge.realmGet$id());
    } else {
      intent = new Intent(this, StartChallengeActivity.class)
          .putExtra("gov.weltevel.startsimple.challenge", challenge.realmGet$id());
    }
    startActivityForResult(
        intent,
        6
    );
  }

  private void showEndChallenge(Challenge challenge) {
    Intent intent;
    if (challenge.realmGet$isPopup()) {
      intent = new Intent(this, EndPopupChallengeActivity.class)
          .putExtra("gov.weltevel.startsimple.challenge", challenge.realmGet$id());
    } else {
      intent = new Intent(this, EndChallengeActivity.class)
          .putExtra("gov.weltevel.startsimple.challenge", challenge.realmGet$id());
    }
    startActivityForResult(
        intent,
        7
    );
  }

  /**
   * Set after the first launch so repeated showBirthday emissions open the birthday screen at most
   * once per activity instance.
   */
  private boolean shown = false;
  private void showBirthday() {
    if (shown) {
      return;
    }
    Timber.d("====== SHOW BIRTHDAY ======");
    Intent intent = new Intent(this, BirthdayActivity.class);
    startActivityForResult(intent, 10);
    shown = true;
  }


  /**
   * Opens the Branch share sheet for the given object with fixed link properties, title and
   * description from the object, copy and more-options entries, and four preferred share targets;
   * the listener callbacks do nothing.
   */
  private void shareBirthday(BranchUniversalObject buo) {
    Timber.d("Share birthday!!!");
    buo.showShareSheet(
        this,
        new LinkProperties()
            .setChannel("android")
            .setFeature("sharing")
            .setCampaign("startsimple")
            .setStage("tip"),
        new ShareSheetStyle(
            this,
            buo.getTitle(),
            buo.getDescription()
        )
            .setCopyUrlStyle(
                ContextCompat.getDrawable(this, android.R.drawable.ic_menu_send),
                "Copy",
                "Added to clipboard"
            )
            .setMoreOptionStyle(ContextCompat.getDrawable(this, android.R.drawable.ic_menu_search),
                "Show more"
            )
            .addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK)
            .addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL)
            .addPreferredSharingOption(SharingHelper.SHARE_WITH.MESSAGE)
            .addPreferredSharingOption(SharingHelper.SHARE_WITH.HANGOUT)
            .setAsFullWidthStyle(true)
            .setSharingTitle("Share With"),
        new Branch.BranchLinkShareListener() {
          @Override public void onShareLinkDialogLaunched() {}
          @Override public void onShareLinkDialogDismissed() {}
          @Override
          public void onLinkShareResponse(String sharedLink, String sharedChannel,
              BranchError error) {}
          @Override public void onChannelSelected(String channelName) {}
        }
    );
  }

  /**
   * The reminder extra is always true here; the screen is started without a request code, so its
   * result does not reach onActivityResult.
   */
  private void startRegisterPromptActivity() {
    Intent intent = new Intent(this, RegisterPromptActivity.class);
    intent.putExtra("gov.weltevel.startsimple.reminder", true);
    startActivity(intent);
  }

  private void manageAccount() {
    Intent intent = new Intent(this, ManageAccountActivity.class);
    startActivity(intent);
  }

  private void startWelcomeActivity() {
    Intent intent = new Intent(this, WelcomeActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
  }

  private void startFavoriteTipsActivity() {
    Intent intent = new Intent(this, FavoriteTipsActivity.class);
    startActivity(intent);
  }

  /**
   * Returns as request 11; OK leads straight to the quiz code screen.
   */
  private void startQuizPromptActivity() {
    Intent intent = new Intent(this, QuizPromptActivity.class);
    startActivityForResult(intent, 11);
  }

  private void startQuizLevelsActivity() {
    Intent intent = new Intent(this, QuizLevelsActivity.class);
    startActivityForResult(intent, 16);
  }

  /**
   * Closes the drawer first so it is not left open behind the quiz screens; the result is handled
   * as request 12.
   */
  private void startQuizCodeActivity() {
    drawer.closeDrawers();
    Intent intent = new Intent(this, QuizCodeActivity.class);
    startActivityForResult(intent, 12);
  }

  /**
   * Returns as request 13, whose data opens goal setting in sync mode.
   */
  private void startQuizSuccessActivity(String quizCode) {
    Intent intent = new Intent(this, QuizSuccessActivity.class);
    intent.putExtra("gov.weltevel.startsimple.quiz_code", quizCode);
    startActivityForResult(intent, 13);
  }

  /**
   * The quizSync flag is passed through to the goal setting screen; its result is handled as
   * request 14.
   */
  private void startQuizSetGoalsActivity(boolean quizSync) {
    drawer.closeDrawers();
    Intent intent = new Intent(this, QuizSetGoalsActivity.class);
    intent.putExtra("gov.weltevel.startsimple.quiz_sync", quizSync);
    startActivityForResult(intent, 14);
  }

  private void startQuizGoalsSuccessActivity(String quizCode) {
    Intent intent = new Intent(this, QuizGoalsSuccessActivity.class);
    intent.putExtra("gov.weltevel.startsimple.quiz_code", quizCode);
    startActivityForResult(intent, 15);
  }

  /**
   * Returns as request 2, which always consumes the badge in the view model.
   */
  private void startEarnBadgeActivity(Badge badge) {
    Timber.d("----- start earn badge activity: %s", badge.realmGet$id());
    Intent intent = new Intent(this, EarnBadgeActivity.class)
        .putExtra("gov.weltevel.startsimple.badge", badge.realmGet$id());
    startActivityForResult(intent, 2);
  }

  /**
   * Returns as request 5, which can lead to the quiz code screen or a tab.
   */
  private void startBadgeActivity(String badgeId) {
    Intent intent = new Intent(this, BadgeActivity.class)
        .putExtra("gov.weltevel.startsimple.badge", badgeId);
    startActivityForResult(intent, 5);
  }

  /**
   * Hands the plan web page to whatever app handles ACTION_VIEW for the URI, outside this app.
   */
  private void startMyPlatePlanActivity() {
    Intent intent = new Intent(
        Intent.ACTION_VIEW,
        Uri.parse("https://www.myplate.gov/myplate-plan"));
    startActivity(intent);
  }

  /**
   * Returns as request 19; only OK confirms the logout.
   */
  private void showLogoutPrompt() {
    Intent intent = new Intent(this, LogoutActivity.class);
    startActivityForResult(intent, 19);
  }

  /**
   * Granted permission schedules notifications; when a rationale should be shown, nothing is
   * requested and only a log line is written; otherwise the system permission request is launched.
   */
  private void checkNotificationsPermission() {
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
      Timber.d("notifications permission granted");
      application().notifications().scheduleNotifications();
    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.POST_NOTIFICATIONS)
      ) {
      Timber.d("notifications permission not granted");
    } else {
      requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
    }
  }
}
