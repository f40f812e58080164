/*
 * Checks the stored procedures of the install script against a fresh in-memory Derby database for
 * each test. The install method opens a new uniquely named database and runs the install script
 * into it, and close releases it after the test. The call helper builds a CALL statement with one
 * placeholder per argument and turns any result set into a list of rows. Tests compare those rows
 * with List.of values, so column types must match exactly, e.g. Integer against Long. The at and
 * daysAgo helpers give timestamps relative to the current date, so results fall inside or outside
 * the procedures' 30-day housekeeping.
 */
package com.valsaza.sypbatch.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.derby.tools.ij;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test installs the shipped script into a new in-memory Derby database and calls the
 * procedures with CALL, as the scheduler's clients do.
 */
public class ProcsTest
{
  /**
   * The value the procedures return for a time not yet set, such as the end of a running job or
   * the commit time of staged holidays.
   */
  private static final Timestamp SENTINEL = Timestamp.valueOf( "1970-01-01 00:00:01" );
  /**
   * Static because JUnit creates a new instance for each test; each install increments it, so
   * every test gets a database of its own.
   */
  private static int databases = 0;

  private Connection conn;

  @Before
  public void install() throws Exception
  {
    // The pre-increment makes the first name sypbatch1; create=true creates the database on
    // connect.
    conn = DriverManager.getConnection( "jdbc:derby:memory:sypbatch" + ++databases + ";create=true" );
    try ( InputStream script = getClass().getResourceAsStream( "/install.sql" ) )
    {
      // Setup succeeds only when the script run returns 0; its output goes to a null stream.
      assertEquals( 0, ij.runScript( conn, script, "UTF-8", OutputStream.nullOutputStream(), "UTF-8" ) );
    }
  }

  @After
  public void close() throws SQLException
  {
    conn.close();
  }

  /** Calls the procedure and returns the rows of its result set; none where it has no result set. */
  private List<List<Object>> call( String procedure, Object... args ) throws SQLException
  {
    // Three arguments give "?, ?, ?"; none gives an empty list, e.g. "CALL deleteAll()".
    String marks = String.join( ", ", Collections.nCopies( args.length, "?" ) );
    try ( CallableStatement stmt = conn.prepareCall( "CALL " + procedure + "(" + marks + ")" ) )
    {
      for ( int i = 0; i < args.length; i++ )
        stmt.setObject( i + 1, args[i] );
      List<List<Object>> rows = new ArrayList<>();
      // execute is true only when the first result is a result set; otherwise the empty list is
      // returned.
      if ( stmt.execute() )
      {
        ResultSet rs = stmt.getResultSet();
        while ( rs.next() )
        {
          List<Object> row = new ArrayList<>();
          for ( int col = 1; col <= rs.getMetaData().getColumnCount(); col++ )
            row.add( rs.getObject( col ) );
          rows.add( row );
        }
      }
      // Closing the statement in the try also closes its result set.
      return rows;
    }
  }

  /** The time of day yesterday, inside the 30 days that setState and setLog keep. */
  private static Timestamp at( String time )
  {
    // For example "10:00" becomes yesterday's date followed by " 10:00:00", which is in the past
    // but not older than 30 days.
    return Timestamp.valueOf( LocalDate.now().minusDays( 1 ) + " " + time + ":00" );
  }

  private static Timestamp daysAgo( int days )
  {
    // Keeps the current time of day, so 29 days ago stays inside the 30-day window and 40 days
    // falls outside it.
    return Timestamp.valueOf( LocalDateTime.now().minusDays( days ) );
  }

  /** insertJob's arguments; updateJob takes the old name in front of them. */
  private static List<Object> job( String name, String desc, Timestamp created )
  {
    // The 21 values are in the order insertJob takes them and selectJobs returns them, because the
    // test compares the two lists directly.
    return List.of( name, 1, desc, "host", "run.sh", 1, 1, 1, 1, 1, 0, 0, "10:00", 5, 60, 0,
                    "HOL", "ops@example.com", "Gui", "Cli", created );
  }

  @Test
  public void jobDefinitions() throws SQLException
  {
    Timestamp created = at( "09:00" );
    call( "insertJob", job( "J1", "first", at( "08:00" ) ).toArray() );
    // A second insert under the same name leaves one row holding the second values and returns the
    // new created time.
    assertEquals( List.of( List.of( created ) ),
                  call( "insertJob", job( "J1", "second", created ).toArray() ) );
    assertEquals( List.of( job( "J1", "second", created ) ), call( "selectJobs" ) );

    List<Object> args = new ArrayList<>( job( "J2", "renamed", created ) );
    // The old name goes first, so this call renames J1 to J2.
    args.add( 0, "J1" );
    assertEquals( List.of( List.of( created ) ), call( "updateJob", args.toArray() ) );
    assertEquals( List.of( job( "J2", "renamed", created ) ), call( "selectJobs" ) );

    call( "deleteJob", "J2" );
    assertEquals( List.of(), call( "selectJobs" ) );
  }

  @Test
  public void dependencies() throws SQLException
  {
    Timestamp created = at( "09:00" );
    call( "insertDep", "J2", "J1", "SUCC", created );
    call( "insertDep", "J3", "J1", "FAIL", created );
    call( "insertDep", "J1", "J0", "SUCC", created );
    assertEquals( List.of( List.of( "J2", "J1", "SUCC", created ) ), call( "selectDep", "J2" ) );

    // Only rows whose second column is J1 change; J1's own dependency on J0 keeps its first
    // column.
    call( "updateDep", "J1", "J9" );
    assertEquals( List.of( List.of( "J3", "J9", "FAIL", created ) ), call( "selectDep", "J3" ) );
    assertEquals( List.of( List.of( "J1", "J0", "SUCC", created ) ), call( "selectDep", "J1" ) );

    call( "deleteDep", "J3" );
    assertEquals( List.of(), call( "selectDep", "J3" ) );
    assertEquals( 1, call( "selectDep", "J2" ).size() );
  }

  @Test
  public void jobStates() throws SQLException
  {
    call( "insertJob", job( "J1", "job", at( "09:00" ) ).toArray() );
    // Starting a run returns its start and SENTINEL as the end; the SUCC call keeps the 10:00
    // start and sets the end to 10:05.
    assertEquals( List.of( List.of( at( "10:00" ), SENTINEL ) ),
                  call( "setState", "J1", "RUNN", at( "10:00" ) ) );
    assertEquals( List.of( List.of( at( "10:00" ), at( "10:05" ) ) ),
                  call( "setState", "J1", "SUCC", at( "10:05" ) ) );
    // Does not fail for an undefined job, and selectStates afterwards still lists only J1.
    call( "setState", "GONE", "RUNN", at( "10:00" ) );
    assertEquals( List.of( List.of( "J1", "SUCC", at( "10:05" ), at( "10:00" ), at( "10:05" ) ) ),
                  call( "selectStates" ) );

    // DELE returns no row and removes the job's state.
    assertEquals( List.of(), call( "setState", "J1", "DELE", at( "10:10" ) ) );
    assertEquals( List.of(), call( "selectStates" ) );
  }

  @Test
  public void runHistory() throws SQLException
  {
    call( "setState", "J1", "RUNN", at( "10:00" ) );
    call( "setState", "J1", "SUCC", at( "10:05" ) );
    call( "setLog", "J1", "SUCC", at( "10:05" ), 0, "done", "j1.log", "Plain" );
    call( "setState", "J1", "RUNN", at( "11:00" ) );
    // Only the finished run is listed; the 11:00 start has no end. The duration is 300 seconds,
    // from 10:00 to 10:05, and comes back as a Long.
    assertEquals( List.of( List.of( at( "10:00" ), at( "10:05" ), "SUCC", 300L, 0 ) ),
                  call( "selectRuns", "J1" ) );
  }

  @Test
  public void jobLogs() throws SQLException
  {
    Timestamp updated = at( "10:05" );
    call( "setLog", "J1", "SUCC", updated, 0, "done", "j1.log", "Plain" );
    assertEquals( List.of( List.of( "done" ) ), call( "getLog", "J1", "SUCC", updated, "log_text" ) );
    // The column name is matched after trimming spaces and ignoring case; an unknown name such as
    // "log" raises SQLException.
    assertEquals( List.of( List.of( "j1.log" ) ), call( "getLog", "J1", "SUCC", updated, " Log_Name " ) );
    assertThrows( SQLException.class, () -> call( "getLog", "J1", "SUCC", updated, "log" ) );
  }

  @Test
  public void holidayCalendars() throws SQLException
  {
    call( "setHol", "UK", "20261225" );
    call( "commitHol", "UK", at( "09:00" ) );
    call( "setHol", "UK", "20270101" );
    call( "setHol", "UK", "20270102" );
    // A second commit replaces the committed set, so 2026-12-25 no longer shows. Dates go in as
    // yyyymmdd strings.
    call( "commitHol", "UK", at( "10:00" ) );
    assertEquals( List.of( List.of( "UK", Date.valueOf( "2027-01-01" ), at( "10:00" ) ),
                           List.of( "UK", Date.valueOf( "2027-01-02" ), at( "10:00" ) ) ),
                  call( "selectHols" ) );

    call( "deleteHol", "UK" );
    assertEquals( List.of(), call( "selectHols" ) );
  }

  @Test
  public void stagedHolidaysShowOnlyWhileNoSetIsCommitted() throws SQLException
  {
    call( "setHol", "UK", "20261225" );
    // Staged dates are listed with SENTINEL only while the calendar has no committed set; after a
    // commit, newly staged dates stay hidden.
    assertEquals( List.of( List.of( "UK", Date.valueOf( "2026-12-25" ), SENTINEL ) ), call( "selectHols" ) );

    call( "commitHol", "UK", at( "09:00" ) );
    call( "setHol", "UK", "20270101" );
    assertEquals( List.of( List.of( "UK", Date.valueOf( "2026-12-25" ), at( "09:00" ) ) ), call( "selectHols" ) );
  }

  @Test
  public void batchDates() throws SQLException
  {
    call( "insertBatchDate", "DAILY", "20261231", "year end", at( "09:00" ) );
    // Renames DAILY to EOM and replaces both its date and its description.
    call( "updateBatchDate", "DAILY", "EOM", "20270131", "month end", at( "10:00" ) );
    assertEquals( List.of( List.of( "EOM", Date.valueOf( "2027-01-31" ), "month end", at( "10:00" ) ) ),
                  call( "selectBatchDates" ) );

    call( "deleteBatchDate", "EOM" );
    assertEquals( List.of(), call( "selectBatchDates" ) );
  }

  @Test
  public void rollBatchDateCarriesAcrossMonthAndYearEnds() throws SQLException
  {
    call( "insertBatchDate", "DAILY", "20261231", "year end", at( "09:00" ) );
    call( "insertBatchDate", "MONTHLY", "20270228", "february", at( "09:00" ) );
    // Adds one day: 2026-12-31 becomes 2027-01-01, and 2027-02-28 becomes 2027-03-01 because 2027
    // is not a leap year. The description is kept and the update time changes.
    call( "rollBatchDate", "DAILY", at( "10:00" ) );
    call( "rollBatchDate", "MONTHLY", at( "10:00" ) );
    assertEquals( List.of( List.of( "DAILY", Date.valueOf( "2027-01-01" ), "year end", at( "10:00" ) ),
                           List.of( "MONTHLY", Date.valueOf( "2027-03-01" ), "february", at( "10:00" ) ) ),
                  call( "selectBatchDates" ) );
  }

  @Test
  public void streams() throws SQLException
  {
    Timestamp updated = at( "09:00" );
    // Id 0 takes the next id from the counter, here 1; the explicit id 10 is kept as given.
    assertEquals( List.of( List.of( 1 ) ), call( "insertStream", 0, "S1", 0, updated ) );
    assertEquals( List.of( List.of( 10 ) ), call( "insertStream", 10, "S2", 1, updated ) );
    assertEquals( List.of( List.of( 10 ) ), call( "getMaxStreamId" ) );
    call( "updateStreamCounter", 11 );
    // After the counter is set to 11, the next id 0 insert is given 11.
    assertEquals( List.of( List.of( 11 ) ), call( "insertStream", 0, "S3", 1, updated ) );

    call( "updateStream", 11, "A3", 10, at( "10:00" ) );
    call( "deleteStream", 1 );
    // Stream 1 is gone and the rows come back with 11 before 10.
    assertEquals( List.of( List.of( 11, "A3", 10, at( "10:00" ) ), List.of( 10, "S2", 1, updated ) ),
                  call( "selectStreams" ) );
  }

  @Test
  public void deleteAllClearsItsSixTables() throws SQLException
  {
    Timestamp updated = at( "09:00" );
    call( "insertJob", job( "J1", "job", updated ).toArray() );
    call( "insertDep", "J2", "J1", "SUCC", updated );
    call( "setState", "J1", "RUNN", updated );
    call( "setHol", "UK", "20261225" );
    call( "setLog", "J1", "SUCC", updated, 0, "done", "j1.log", "Plain" );
    call( "insertStream", 0, "S1", 0, updated );

    call( "deleteAll" );
    // Queries the tables directly, so these names must match those the script creates.
    for ( String table : List.of( "job_state", "job_dep", "job_def", "holiday", "job_log", "stream" ) )
    {
      ResultSet rs = conn.createStatement().executeQuery( "SELECT COUNT(*) FROM " + table );
      rs.next();
      assertEquals( table, 0, rs.getInt( 1 ) );
    }
  }

  @Test
  public void housekeepingDropsRowsOlderThan30Days() throws SQLException
  {
    Timestamp old = daysAgo( 40 ), recent = daysAgo( 29 );
    call( "setState", "J1", "RUNN", old );
    // The 40-day-old start has been purged, so finishing the run returns SENTINEL as its start.
    assertEquals( List.of( List.of( SENTINEL, recent ) ), call( "setState", "J1", "SUCC", recent ) );

    call( "setLog", "J1", "FAIL", old, 1, "failed", "j1.log", "Plain" );
    call( "setLog", "J1", "SUCC", recent, 0, "done", "j1.log", "Plain" );
    // The 40-day-old log row is gone, while the 29-day-old one keeps its result of 0.
    assertEquals( List.of(), call( "getLog", "J1", "FAIL", old, "result" ) );
    assertEquals( List.of( List.of( 0 ) ), call( "getLog", "J1", "SUCC", recent, "result" ) );
  }
}
