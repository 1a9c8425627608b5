package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * AppCompat base of the activities that show the network alert panel (network.NetworkAlertActivity
 * and, through it, the main screen).
 */
public class CreateTeamCallback extends AppCompatActivity {
}
